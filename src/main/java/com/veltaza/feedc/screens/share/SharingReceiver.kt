/*
 * Records which app a post was shared to. The system chooser sends this receiver the chosen
 * component, and its package is matched against ShareSocialItem bundle ids. On a match, the share
 * and an analytics event are sent for the post held in sharePost.
 */
package com.veltaza.feedc.screens.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.ShareSocialItem
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.repository.ShareRepository

/**
 * Used to get mandatory for sharing app component name.
 */
class SharingReceiver : BroadcastReceiver() {

    companion object {
        const val SHARING_RECEIVER_CODE = 878
        /**
         * This is read and then cleared by onReceive, so it only covers the next chooser result.
         * If it is null, nothing is reported.
         */
        var sharePost: PostModel? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val bundle = intent?.extras
        val shareApp = bundle?.get(Intent.EXTRA_CHOSEN_COMPONENT) as? ComponentName
        val componentId = shareApp?.packageName
        if (!TextUtils.isEmpty(componentId)) {
            val componentEnum =
                    ShareSocialItem.values()
                            .firstOrNull { it.bundleId == componentId }
            if (componentEnum != null) {
                sharePost?.id?.let {
                    ShareRepository.sharePost(it, sharePost?.partitionKey, componentEnum.shareValue)
                    NewAnalyticsManager.sendPostInteractionEvent(
                            NewAnalyticsManager.PostInteractionType.SHARE, sharePost, shareType = componentEnum.analyticsType)
                }
            }
        }
        // This runs on every broadcast, matched or not, so a later share can never report a stale
        // post.
        sharePost = null
    }
}
