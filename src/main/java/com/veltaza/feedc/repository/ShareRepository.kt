/*
 * Builds share links and reports shares through PostsNetworkManager. The base link depends on the
 * release flag from SharedPreferenceManager. sharePost sends a body carrying feed credentials on
 * the IO scheduler and passes no outcome back to the caller.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.JsonUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ShareRepository : BaseRepository() {

    /**
     * The enum constant name is lowercased and appended as a path segment, so a constant named ABC
     * ends the link in "abc/".
     */
    fun getShareBaseUrl(shareType: ShareType) = StringBuilder().run {
        append(if(SharedPreferenceManager.isRelease()) "https://share.example/" else "https://dev2.share.example/")
        append("${shareType.name.toLowerCase()}/")
        toString()
    }

    fun sharePost(postId: String, postPartKey: String?, shareType: Int) {
        // Negative share types make no request.
        if(shareType > -1) {
            val body = JsonUtils.appendFeedApiCredentials()
            body["postId"] = postId
            postPartKey?.let { body["partitionKey"] = it }
            body["socialNetwork"] = shareType
            PostsNetworkManager.getInstance()
                    ?.sharePost(body)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe({}, {})
        }
    }

}
