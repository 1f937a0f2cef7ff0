/*
 * Uploads a chat message's attachments one at a time in list order, starting each step only from
 * the previous step's callback. Photo and audio attachments go to FirebaseStorageManager, which
 * hands back the URL that is stored on the attachment. Every other type is passed over. Each
 * attachment, whether uploaded, failed or skipped, calls leave() once on the shared DispatchGroup,
 * so the group must expect one leave per attachment.
 */
package com.veltaza.feedc.network.uploading

import android.net.Uri

import com.veltaza.feedc.eventbus.ErrorChatEvent
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.DispatchGroup

import org.greenrobot.eventbus.EventBus

object ChatsUploadingManager {

    //upload Chat Attachments
    fun uploadChatAttachments(attachments: List<Attachment>, dispatchGroup: DispatchGroup) {
        // An empty list makes no leave() calls at all.
        if (attachments.isNotEmpty()) {
            uploadChatAttachment(attachments, 0, dispatchGroup)
        }
    }

    //upload Chat Attachment
    fun uploadChatAttachment(
        attachments: List<Attachment>,
        position: Int,
        dispatchGroup: DispatchGroup
    ) {
        if (position < attachments.size) {
            val attachment = attachments[position]
            // The type is matched against lowercase enum names such as "photo", so a differently
            // cased type falls into the else branch and is skipped.
            when (attachment.type) {
                MediaType.LOCATION.name.toLowerCase() -> {
                    dispatchGroup.leave()
                    uploadChatAttachment(attachments, position.inc(), dispatchGroup)
                }
                MediaType.LINK.name.toLowerCase() -> {
                    dispatchGroup.leave()
                    uploadChatAttachment(attachments, position.inc(), dispatchGroup)
                }
                MediaType.PHOTO.name.toLowerCase(), MediaType.AUDIO.name.toLowerCase() -> {
                    FirebaseStorageManager.uploadChatMedia(attachment, object : UploadingListener {
                        override fun onProgress(progress: Double) {

                        }

                        // A failure still leaves the group and moves on, so one bad upload does
                        // not stop the rest. A message, when present, is posted to EventBus as an
                        // ErrorChatEvent.
                        override fun onError(error: String?, throwable: Throwable?) {
                            error?.let { notifyChatError(it) }
                            dispatchGroup?.leave()
                            uploadChatAttachment(attachments, position.inc(), dispatchGroup)
                        }

                        override fun onComplete(uploadedUrl: Uri?, attachment: Attachment) {
                            attachment.url = uploadedUrl.toString()
                            dispatchGroup.leave()
                            uploadChatAttachment(attachments, position.inc(), dispatchGroup)
                        }


                    })
                }
                else -> {
                    dispatchGroup.leave()
                    uploadChatAttachment(attachments, position.inc(), dispatchGroup)
                }
            }
        }
    }

    fun notifyChatError(message: String) {
        EventBus.getDefault().post(ErrorChatEvent(message))
    }
}
