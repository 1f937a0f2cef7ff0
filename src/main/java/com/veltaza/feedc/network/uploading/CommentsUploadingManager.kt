/*
 * Uploads a comment's photo links in list order, one after another, through
 * AttachmentsUploadingManager.uploadImage, and stores the returned URL on each link. Each finished
 * or skipped link calls leave() once on the optional DispatchGroup before the next link is
 * started. On an upload error, only errorFunc is called, and no later link is visited.
 */
package com.veltaza.feedc.network.uploading

import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.DispatchGroup

object CommentsUploadingManager {

    //upload Comment Attachments
    fun uploadCommentAttachments(
        attachments: List<PostLink>,
        dispatchGroup: DispatchGroup?,
        errorFunc: ((error: String?, throwable: Throwable?) -> Unit)
    ) {
        // With an empty list, the position check fails at once, so nothing is uploaded or left.
        uploadCommentAttachment(
            attachments,
            dispatchGroup,
            position = 0,
            errorFunc = errorFunc
        )
    }

    //upload Comment Attachment
    private fun uploadCommentAttachment(
        attachments: List<PostLink>,
        commentDispatchGroup: DispatchGroup?,
        position: Int,
        errorFunc: ((error: String?, throwable: Throwable?) -> Unit)
    ) {
        if (position < attachments.size) {
            val link = attachments[position]
            // Only a photo that has a local fileUri and no url yet is uploaded. For example, a
            // photo link whose url is already set takes the else branch and is not uploaded again.
            if (link.linkType == MediaType.PHOTO.value && link.url == null && link.fileUri != null) {
                AttachmentsUploadingManager.uploadImage(
                    link,
                    object : AttachmentsUploadingManager.AttachmentsUploadingListener {
                        override fun onError(error: String?, throwable: Throwable?) {
                            errorFunc.invoke(error, throwable)
                        }

                        override fun onProgress(progress: Double) {
                        }

                        override fun onComplete(uploadedUrl: String?, attachment: PostLink) {
                            attachment.url = uploadedUrl
                            commentDispatchGroup?.leave()
                            uploadCommentAttachment(
                                attachments,
                                commentDispatchGroup,
                                position = position + 1,
                                errorFunc = errorFunc
                            )
                        }
                    }
                )
            } else {
                commentDispatchGroup?.leave()
                uploadCommentAttachment(
                    attachments,
                    commentDispatchGroup,
                    position = position + 1,
                    errorFunc = errorFunc
                )
            }
        }
    }
}
