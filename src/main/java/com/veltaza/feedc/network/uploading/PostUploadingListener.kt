/*
 * Receives the stages of one post upload: its start, integer progress, an error, a completion or a
 * finished draft, with the post and its posting status passed where they are known.
 */
package com.veltaza.feedc.network.uploading

import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.repository.PostingRepository

interface PostUploadingListener {
    fun onPostUploadingStarted(post: PostModel, postingStatus: PostingRepository.PostingStatus)
    fun onPostUploadingProgress(progress: Int)
    fun onPostUploadingError(
        error: String?,
        throwable: Throwable? = null,
        post: PostModel?,
        postingStatus: PostingRepository.PostingStatus
    )

    fun onPostUploadingComplete(post: PostModel?)
    fun onDraftPostComplete(post: PostModel?)
}
