/*
 * Uploads a post's media attachments one at a time and then hands the post on to
 * DraftUploaderManager.updatePost, while reporting start, progress, completion and errors to
 * registered listeners on the main thread. uploadPost queues the post's links in
 * proccessingAttachments and starts a callback chain: uploadPostAttachment starts one upload, and
 * its completion callback calls nextPostAttachment, which marks the previous link done and starts
 * the next one. A DispatchGroup entered once per link is left once per finished link, and it is
 * built around the updatePost call. uploadPostToServer sends the post through PostingRepository
 * and, once the post is created or edited, tryToClear drops its links from the shared progress
 * lists.
 */
package com.veltaza.feedc.network.uploading

import android.os.Handler
import android.os.Looper
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.DispatchGroup
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.repository.PostingRepository
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object PostUploadingManager {

    /**
     * Links of every post whose upload has started and not yet been cleared; it is shared by all
     * posts, so progress figures count attachments from each post in flight.
     */
    private val proccessingAttachments: MutableList<PostLink> = mutableListOf()
    /**
     * Links whose upload has finished; entries are removed by tryToClear together with the
     * matching entries in proccessingAttachments.
     */
    private val completedAttachments: MutableList<PostLink> = mutableListOf()

    private val postUploadingListeners: MutableList<PostUploadingListener> = mutableListOf()

    fun uploadPost(processingPost: PostModel?, postingStatus: PostingRepository.PostingStatus) {

        if (processingPost != null) {
            try {
                notifyPostStart(processingPost, postingStatus)

                // A post with null links adds nothing here, and it then takes the else branch
                // below.
                proccessingAttachments.addAll(processingPost.links ?: mutableListOf())

                val count = processingPost.links?.size ?: 0
                if (count > 0) {
                    val group = DispatchGroup {
                        DraftUploaderManager.updatePost(processingPost, postingStatus)
                    }

                    // One enter per link, matched by the single leave that nextPostAttachment
                    // makes for each link as the chain moves past it.
                    for (i in 0 until count) group.enter()

                    // Starts the chain at position 0, so nothing is marked complete yet; later
                    // positions are reached only from upload callbacks or from links that need no
                    // upload.
                    nextPostAttachment(
                        processingPost.links!!,
                        0,
                        processingPost,
                        group,
                        { progress -> notifyPostProgress(getAverageProgress(progress)) },
                        { error, throwable -> notifyPostError(error, throwable, processingPost, postingStatus) })
                } else {
                    DraftUploaderManager.updatePost(processingPost, postingStatus)
                }
            } catch (throwable: Throwable) { }
        }
    }

    /**
     * Splits 100 evenly among all queued attachments, credits finished ones in full and adds the
     * current upload's share. With 4 queued, 1 completed and progress 50: 100/4 = 25, 1*25 = 25,
     * 50/4 = 12, giving 37. Integer division can make the total fall short of 100, such as 3
     * attachments giving 99 at most. An empty queue counts as a single attachment.
     */
    internal fun getAverageProgress(progress: Int): Int {
        val completedAttachmentsCount = completedAttachments.size
        val processingAttachmentsCount = proccessingAttachments.size

        val oneAttachmentProgress = if (processingAttachmentsCount == 0) 100 / 1 else 100 / processingAttachmentsCount
        val progressCompletedCount = completedAttachmentsCount * oneAttachmentProgress
        val completedAttachmentProgress = progress / (if (processingAttachmentsCount == 0) 1 else processingAttachmentsCount)

        return progressCompletedCount + completedAttachmentProgress
    }

    internal fun nextPostAttachment(
        attachments: List<PostLink>,
        position: Int,
        post: PostModel,
        group: DispatchGroup,
        progressUpdateFunc: (Int) -> Unit,
        errorFunc: (String?, Throwable?) -> Unit
    ) {

        // A position above 0 means the link before it has just finished. It reports 100% for that
        // link before adding it to completedAttachments, so with 4 queued and none completed this
        // reports 25, not 50.
        if (position > 0) {
            progressUpdateFunc.invoke(100)
            completedAttachments.add(attachments[position - 1])
            group.leave()
        }

        // When position equals the list size, the last leave has already been made above and no
        // new upload starts.
        if (position < attachments.count()) uploadPostAttachment(attachments, position, errorFunc, progressUpdateFunc, post, group)
    }

    private fun uploadPostAttachment(
        attachments: List<PostLink>,
        position: Int,
        errorFunc: (String?, Throwable?) -> Unit,
        progressUpdateFunc: (Int) -> Unit,
        post: PostModel,
        group: DispatchGroup
    ) {
        // Each branch either starts an upload whose onComplete moves to position + 1, or moves
        // there at once when the link needs no upload. onError calls errorFunc and does not move
        // on, so later links are not started and the group gets no further leave.
        val link = attachments[position]
        if (link.linkType == MediaType.VIDEO.value) {
            // Videos already marked uploaded are skipped.
            if (!link.isVideoUploaded)
                AttachmentsUploadingManager.uploadVideo(link, post, object : AttachmentsUploadingManager.AttachmentsUploadingListener {
                    override fun onError(error: String?, throwable: Throwable?) {
                        errorFunc.invoke(error, throwable)
                    }

                    override fun onProgress(progress: Double) {
                        progressUpdateFunc.invoke(progress.toInt())
                    }

                    override fun onComplete(uploadedUrl: String?, attachment: PostLink) {
                        // The uploaded URL is stored on the PostLink given by the listener, not on
                        // the local link.
                        attachment.url = uploadedUrl
                        nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
                    }

                })
            else nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
        } else if (link.linkType == MediaType.PHOTO.value) {
            // Only a photo with a local file and no remote URL yet is uploaded.
            if (link.url == null && link.fileUri != null) {
                AttachmentsUploadingManager.uploadImage(link, object : AttachmentsUploadingManager.AttachmentsUploadingListener {
                    override fun onError(error: String?, throwable: Throwable?) {
                        errorFunc.invoke(error, throwable)
                    }

                    override fun onProgress(progress: Double) {
                        progressUpdateFunc.invoke(progress.toInt())
                    }

                    override fun onComplete(uploadedUrl: String?, attachment: PostLink) {
                        attachment.url = uploadedUrl
                        nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
                    }
                })
            }
            else nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
        } else if (link.linkType == MediaType.LINK.value) {
            // A link with a preview image and no id has that image uploaded from its URL, and the
            // result replaces the image field, not url.
            if (link.image != null && link.id == null)
                AttachmentsUploadingManager.uploadImageFromUrl(link, object : AttachmentsUploadingManager.AttachmentsUploadingListener {
                    override fun onError(error: String?, throwable: Throwable?) {
                        errorFunc.invoke(error, throwable)
                    }

                    override fun onProgress(progress: Double) {
                        progressUpdateFunc.invoke(progress.toInt())
                    }

                    override fun onComplete(uploadedUrl: String?, attachment: PostLink) {
                        attachment.image = uploadedUrl
                        nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
                    }
                })
            else nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
        } else nextPostAttachment(attachments, position + 1, post, group, progressUpdateFunc, errorFunc)
    }

    /**
     * The completion callback runs before any listener is told, both on success and on error. It
     * is skipped when a successful response is not a JsonObject.
     */
    fun uploadPostToServer(postUpload: PostModel, postingStatus: PostingRepository.PostingStatus, completion: (() -> Unit)? = null) {
        val observer = object: BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                val jsonObj = json as? JsonObject
                if (jsonObj != null) {
                    completion?.invoke()

                    // The server-assigned id is copied onto the post only when the response has
                    // one.
                    if (jsonObj.has("id") && postUpload != null)
                        postUpload.id = jsonObj.get("id").asString

                    when(postingStatus) {
                        PostingRepository.PostingStatus.DRAFT -> {
                            notifyDraftPostComplete(postUpload)
                        }
                        PostingRepository.PostingStatus.CREATE -> {
                            notifyNewPostCreated(postUpload)
                            // A created or edited post leaves the shared progress lists here,
                            // while a draft's entries stay in them.
                            tryToClear(postUpload)
                            NewAnalyticsManager.sendCreatePostEvent(postUpload)
                        }
                        PostingRepository.PostingStatus.EDIT -> {
                            notifyNewPostCreated(postUpload)
                            tryToClear(postUpload)
                        }
                        else -> { }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                completion?.invoke()

                // A draft save that fails is still reported through onDraftPostComplete, and no
                // error is sent.
                if (postingStatus == PostingRepository.PostingStatus.DRAFT) {
                    notifyDraftPostComplete(postUpload)
                } else {
                    notifyPostError(error.localizedMessage, error, postUpload, postingStatus)
                }
            }

        }

        // The request runs on the IO scheduler and its callbacks on the main thread.
        PostingRepository.updatePost(postUpload, postingStatus)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    /**
     * Removes from both lists each link whose attachmentId matches one of the post's links. A null
     * post or null links removes nothing, and the id list is rebuilt for each element checked.
     */
    internal fun tryToClear(post: PostModel?) {
        proccessingAttachments.removeAll {

            val attachmentsIds = post?.links?.map{return@map it.attachmentId}
            return@removeAll attachmentsIds != null && attachmentsIds.contains(it.attachmentId)
        }

        completedAttachments.removeAll {
            val attachmentsIds = post?.links?.map{return@map it.attachmentId}
            return@removeAll attachmentsIds != null && attachmentsIds.contains(it.attachmentId)
        }
    }

    /**
     * Clears the post's links from the progress lists at once, while listeners are told later on
     * the main thread.
     */
    internal fun notifyPostError(message: String?, throwable: Throwable?, post: PostModel?, postingStatus: PostingRepository.PostingStatus) {
        tryToClear(post)

        // Posting to the main looper means listeners are called on the main thread, even when an
        // upload callback reports from another thread.
        Handler(Looper.getMainLooper()).post {
            for (listener in postUploadingListeners) {
                listener.onPostUploadingError(message, throwable, post, postingStatus)
            }
        }
    }

    private fun notifyPostStart(post: PostModel, postingStatus: PostingRepository.PostingStatus) {
        Handler(Looper.getMainLooper()).post {
            for (listener in postUploadingListeners) {
                listener.onPostUploadingStarted(post, postingStatus)
            }
        }
    }

    internal fun notifyPostProgress(progress: Int) {
        Handler(Looper.getMainLooper()).post {
            for (listener in postUploadingListeners) {
                listener.onPostUploadingProgress(progress)
            }
        }
    }

    internal fun notifyNewPostCreated(post: PostModel?) {
        Handler(Looper.getMainLooper()).post {
            for (listener in postUploadingListeners) {
                listener.onPostUploadingComplete(post)
            }
        }
    }

    internal fun notifyDraftPostComplete(post: PostModel?) {
        Handler(Looper.getMainLooper()).post {
            for (listener in postUploadingListeners) {
                listener.onDraftPostComplete(post)
            }
        }
    }

    /**
     * A listener already registered is not added again, so it receives each event once.
     */
    fun addListener(listener: PostUploadingListener) {
        if (!postUploadingListeners.contains(listener))
            postUploadingListeners.add(listener)
    }

    fun removeListener(listener: PostUploadingListener) {
        if (postUploadingListeners.contains(listener))
            postUploadingListeners.remove(listener)
    }

}
