/*
 * Holds the stream id and the link attachment that the popup edits in place, and turns that
 * attachment into a new post for upload.
 */
package com.veltaza.feedc.screens.livestream.posting

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.network.uploading.PostUploadingManager
import com.veltaza.feedc.repository.PostingRepository

class PostingStreamPresenter(context: Context, view: PostingStreamView): BasePresenter<PostingStreamView>(context, view) {

    var streamID: Long? = null

    var streamAttachment: PostLink? = null

    fun postStream() {
        // streamAttachment must be set before this call. It becomes the post's only link, and its
        // title is the post text.
        val postModel = PostingRepository.createPostModel(null, null, null, streamAttachment?.title, arrayListOf(streamAttachment!!), arrayListOf())
        PostUploadingManager.uploadPost(postModel, PostingRepository.PostingStatus.CREATE)
    }

}
