/*
 * Holds the picked file and the attachment the fragment builds from it. Publishing makes a post
 * that carries only the title and that one attachment, and passes it to the upload manager as a
 * new post.
 */
package com.veltaza.feedc.screens.livestream.publish

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.network.uploading.PostUploadingManager
import com.veltaza.feedc.repository.PostingRepository

class PublishStoryPresenter(context: Context, view: PublishStoryView) : BasePresenter<PublishStoryView>(context, view) {

    var file: GalleryFile? = null
    var attachment: PostLink? = null

    fun publishStory(title: String) {
        // Throws if no attachment was set; the fragment checks for one first.
        val post = PostingRepository.createPostModel(null, null, null, title, listOf(attachment!!).toMutableList(), arrayListOf())
        PostUploadingManager.uploadPost(post, PostingRepository.PostingStatus.CREATE)
    }

}
