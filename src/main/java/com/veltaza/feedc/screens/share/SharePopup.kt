/*
 * Shows a bottom sheet that shares a link to other apps, copies the link, and can save a post's
 * preview image. newInstance packs the link, share type, screen name, and optional post or stream
 * into the arguments. onViewCreated reads them back, wires the buttons, loads the preview and
 * fills a ShareAdapter with the targets that can be used. The adapter calls back into
 * shareToApplication, which records the share, hands the link to NavigationManager and closes the
 * sheet. The save button stays hidden until the preview bitmap has loaded.
 */
package com.veltaza.feedc.screens.share

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.showCenterToast
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.enums.ShareSocialItem
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.ShareRepository
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.screen_sharing.*

class SharePopup : BaseBottomSheetFragment<BaseActivity<*>, BasePresenter<*>>(), ShareView {
    private var post: PostModel? = null
    private var stream: Stream? = null
    // Set only when the preview image loads; while it is null the save button does nothing.
    private var bitmap: Bitmap? = null
    private var shareLink: String? = null
    private var screenName: String? = null
    // Assigned in onViewCreated before any adapter click can reach shareToApplication.
    private lateinit var shareType: ShareType

    companion object {
        private const val SHARE_LINK_EXTRA = "share_link"
        private const val SHARE_TYPE_EXTRA = "share_type"
        private const val SHARE_POST = "share_post"
        private const val SHARE_STREAM = "share_stream"
        private const val SCREEN_NAME_EXTRA = "screen_name"
        /**
         * The post and stream are stored only when given, so reading them back yields null when
         * they were left out.
         */
        fun newInstance(shareUrl: String?, shareType: ShareType, screenName: String?, post: PostModel? = null,
                        stream: Stream? = null): SharePopup {
            val dialog = SharePopup()
            val args = dialog.createBundle().apply {
                putString(SHARE_LINK_EXTRA, shareUrl)
                putString(SCREEN_NAME_EXTRA, screenName)
                putSerializable(SHARE_TYPE_EXTRA, shareType)
                post?.let { putParcelable(SHARE_POST, it) }
                stream?.let { putParcelable(SHARE_STREAM, it) }
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_sharing
    }

    override fun initTextFieldsRemote() {
        copy_link_label?.text = K.string.shareCopyLink()
        save_label?.text = K.string.saveThumbnailImage()
        // Hidden at first; the preview loader shows it again once there is a bitmap to save.
        save_button?.gone()
        share_options_label?.text = K.string.shareOptions()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fields are filled from the arguments set in newInstance before the base class's
        // setup runs.
        shareLink = arguments?.getString(SHARE_LINK_EXTRA)
        post = arguments?.getParcelable(SHARE_POST)
        stream = arguments?.getParcelable(SHARE_STREAM)
        screenName = arguments?.getString(SCREEN_NAME_EXTRA)
        shareType = arguments?.getSerializable(SHARE_TYPE_EXTRA) as ShareType
        super.onViewCreated(view, savedInstanceState)
        // Without a link there is nothing to share, so the sheet closes and the return skips all
        // button and adapter setup.
        if (shareLink == null) {
            dismiss()
            return
        }
        copy_link_button?.setOnClickListener {
            parentActivity?.also {
                // The link is non-null here because the method returned earlier when it was null.
                // Copying goes through the LINK item, which is left out of the adapter list.
                NavigationManager.getInstance(it).share(ShareSocialItem.LINK, shareLink!!, post)
                dismiss()
            }
        }
        save_button?.setOnClickListener {
            // Asks for library permission first, then saves the image; the toast and dismiss
            // happen in the save callback.
            bitmap?.also { image ->
                PermissionManager.requestLibraryPermission(parentActivity) {
                    context?.let { context ->
                        FileUtils.saveBitmapToExternalFeedcDirectory(context, image) {
                            parentActivity?.run { showCenterToast(K.string.imageSavedSuccess(), R.drawable.ic_download) }
                            dismiss()
                        }
                    }
                }
            }
        }
        if (post?.shareImage != null) {
            share_preview?.visible()
            val width = screenWidth
            // Preview card keeps a 16:9 ratio inside the side margins
            val height = ((width - resources.dp2px(48f)) * 0.5625f).toInt()
            share_preview?.setHeightPX(height)
            ImageUtils.loadImage(share_image, post?.shareImage) { bitmap ->
                try {
                    if (bitmap != null) {
                        // Keeps the loaded image for the save button and shows that button.
                        this@SharePopup.bitmap = bitmap
                        save_button?.visible()
                        val targetW: Int
                        val targetH: Int
                        val originalWidth: Int = bitmap.width
                        val originalHeight: Int = bitmap.height
                        if (originalWidth > 0 && originalHeight > 0) {
                            targetW = screenWidth
                            // This is the image height at the screen width minus 48dp, keeping the
                            // bitmap's own ratio. Example: 1200×800 on that screen gives 936 × 800
                            // / 1200 = 624.
                            targetH = (targetW - resources.dp2px(48f)) * originalHeight /
                                    originalWidth
                        }
                    }
                } catch (error: Throwable) {
                }
            }
        } else {
            share_preview?.gone()
        }
        share_applications?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        share_applications?.setHasFixedSize(true)
        share_applications?.setSpaceBetweenItems(16f, 0f, 0f, 0f)
        // The adapter is created only while the fragment has a context.
        share_applications?.adapter = context?.let { context ->
            ShareAdapter(context, this, ShareSocialItem.values().asList().filter { shareItem ->
                when (shareItem) {
                    // FEEDC and LINK are never listed here, and LINK is reached through the copy
                    // link button instead.
                    ShareSocialItem.FEEDC -> false
                    ShareSocialItem.LINK -> false
                    // Messenger is listed only if the SDK reports it can show link content.
                    ShareSocialItem.FB_MESSENGER -> MessageDialog.canShow(ShareLinkContent::class.java)
                    else -> shareItem.bundleId.isEmpty() || SystemUtils.isAppInstalled(context, shareItem.bundleId)
                }
            })
        }
    }

    override fun shareToApplication(shareItem: ShareSocialItem?) {
        // A FEEDC repost applies only to posts. It runs on the io scheduler, and on success it
        // shows a toast and closes on the main thread; a failure leaves the sheet open.
        if (shareItem == ShareSocialItem.FEEDC && shareType == ShareType.POST) {
            FeedRepository.repost(post?.id)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(
                    Schedulers.io())?.subscribe({
                parentActivity?.let {
                    it.showCenterToast(K.string.repostedSuccessfully(), R.drawable.ic_repost)
                }; dismiss()
            }, {
            })
        } else {
            // Records the share: posts go through ShareRepository with the item's share value,
            // livestreams through analytics, and other types record nothing.
            when (shareType) {
                ShareType.POST -> {
                    if (post?.id != null && shareItem != null) {
                        ShareRepository.sharePost(post?.id!!, post?.partitionKey, shareItem.shareValue)
                    }
                }
                ShareType.LIVESTREAM -> {
                    if (stream?.id != null && shareItem != null) {
                        NewAnalyticsManager.sendStreamInteractionEvent(NewAnalyticsManager.PostInteractionType.SHARE, stream, shareItem.analyticsType)
                    }
                }
                else -> {}
            }
            // Opens the chosen target with the link and closes the sheet; with no link the sheet
            // stays open.
            if (shareLink != null) {
                parentActivity?.also {
                    NavigationManager.getInstance(it).share(shareItem, shareLink!!)
                }
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        // Releases the image loading held for share_image before the base class tears the view
        // down.
        ImageUtils.clearResources(share_image)
        super.onDestroyView()
    }
}
