/*
 * Runs a post editor: it creates a draft on the server to obtain an id and partition key, uploads
 * queued attachments one at a time, saves drafts through DraftUploaderManager, and hands finished
 * posts or edits to PostUploadingManager before closing the view. createPostID and createPartKey
 * gate draft saves, video uploads and video deletion. uploadingAttachments, isAttahmentUploading
 * and cancellationSignal together describe the in-flight upload. After each successful upload the
 * view is asked to save a draft, and the queue moves on from the draft-complete callback. The
 * listener registered at construction must be removed through onDestroy.
 */
package com.veltaza.feedc.screens.posting

import android.content.Context
import android.os.CancellationSignal
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.extensions.isInternetConnectionError
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.AttachmentsUploadingManager
import com.veltaza.feedc.network.uploading.DraftUploaderManager
import com.veltaza.feedc.network.uploading.PostUploadingListener
import com.veltaza.feedc.network.uploading.PostUploadingManager
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.autocomplete.AutoCompletePresenter
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

class PostingPresenter(context: Context, private val postingView: PostingView?) : AutoCompletePresenter(context, postingView), PostUploadingListener {
    /**
     * Stops overlapping draft-creation requests; it is cleared on success, on error and in
     * onClear.
     */
    private var isPostCreatingRequestRunning = false
    /**
     * Stays null until tryToCreatePostDraftOnServer succeeds; while null, savePostToDraft returns
     * early and removeVideoFromServer does nothing.
     */
    var createPostID: String? = null
    var createPartKey: String? = null
    /**
     * Copied onto the model as isOldDraft by post and savePostToDraft, but editPost does not set
     * it.
     */
    var isOldDraftedPost = false
    /**
     * FIFO queue whose first element is the attachment being uploaded; it is removed only by
     * stopAttachmentUploading, so an empty queue means nothing is running.
     */
    private var uploadingAttachments :MutableList<PostLink>
    /**
     * While true, savePostToDraft skips saving, so drafts are not written mid-upload.
     */
    private var isAttahmentUploading = false
    /**
     * Pairs the in-flight attachment id with its signal, so callbacks and stopAttachmentUploading
     * can tell whether that specific upload was cancelled.
     */
    private var cancellationSignal: Pair<String, CancellationSignal>? = null

    init {
        // Registration here must be matched by the removal in onDestroy, or the manager keeps
        // calling a dead presenter.
        PostUploadingManager.addListener(this)
        uploadingAttachments = mutableListOf()
    }

    override fun onDestroy() {
        PostUploadingManager.removeListener(this)
        super.onDestroy()
    }

    fun post(title: String?, text: String?, mediaList: List<PostLink>, polls:List<Poll>) {
        val post = PostingRepository.createPostModel(createPostID, createPartKey, text, title, mediaList, polls)
        post.isOldDraft = isOldDraftedPost

        // Empties the attachment queue and cancels the current signal before the final upload, so
        // no further queued item is started.
        stopAllUploadRequests()
        PostUploadingManager.uploadPost(post, PostingRepository.PostingStatus.CREATE)

        postingView?.finish()
    }

    fun savePostToDraft(title: String?, text: String?, mediaList: List<PostLink>, polls:List<Poll>, withLocalCallback: Boolean = true) {
        // A save is dropped rather than deferred; after an upload finishes, the completion path
        // calls tryToSaveDraft on the view again.
        if (createPostID == null || isAttahmentUploading){
            return
        }

        val post = PostingRepository.createPostModel(createPostID, createPartKey, text, title, mediaList, polls)
        post.isOldDraft = isOldDraftedPost
        postingView?.showSavingDraft()
        DraftUploaderManager.updatePost(post, PostingRepository.PostingStatus.DRAFT)
    }

    override fun onClear() {
        super.onClear()
        // Resets the guard, so a later tryToCreatePostDraftOnServer can send a new request.
        isPostCreatingRequestRunning = false
    }

    fun tryToCreatePostDraftOnServer(){
        // For example, a second call made while the first request is in flight returns here, and
        // so does any call once an id is known.
        if (isPostCreatingRequestRunning || createPostID != null) {
            return
        }

        isPostCreatingRequestRunning = true

        // The request runs on the io scheduler and the callbacks run on the main thread, whatever
        // the order of observeOn and subscribeOn.
        PostingRepository.createPostDraft()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : BaseRequestObserver(){
                override fun onRequestSuccess(json: Any) {
                    isPostCreatingRequestRunning = false

                    val jsonObject = json as? JsonObject

                    if (jsonObject != null) {
                        // Fields are read only when present and primitive; a response without an
                        // id leaves createPostID null, so a later call can try again.
                        if (jsonObject.has("id") && jsonObject.get("id").isJsonPrimitive) {
                            createPostID = jsonObject.get("id").asString
                        }
                        if (jsonObject.has("partitionKey") && jsonObject.get("partitionKey").isJsonPrimitive) {
                            createPartKey = jsonObject.get("partitionKey").asString
                        }

                        // Arms the one-time analytics event, which is sent from the first
                        // onDraftPostComplete after this draft is created.
                        firstDraftWasSent = false
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    isPostCreatingRequestRunning = false
                }
            })
            .also{ this.rememberObserver(it) }
    }

    fun getLinkPreview(link: String, completion: (() -> Unit)?) {
        postingView?.showLoader()

        // Metadata is fetched off the main thread; on error the loader is hidden, but no link is
        // added and completion is not invoked.
        Single
            .fromCallable { return@fromCallable HTMLUtils.getLinkMetaTags(link) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeWith(object : DisposableSingleObserver<PostLink>(){
                override fun onSuccess(linkPost: PostLink) {
                    postingView?.hideLoader()
                    postingView?.addLink(linkPost)
                    completion?.invoke()
                }

                override fun onError(e: Throwable) {
                    postingView?.hideLoader()
                }
            })
            .also { this.rememberObserver(it) }
    }

    fun editPost(titleText: String?, postingText: String?, mediaList: List<PostLink>, polls:List<Poll>) {
        // Passes copies of both lists, so later changes by the caller do not reach the model being
        // uploaded.
        val post = PostingRepository.createPostModel(createPostID, createPartKey, postingText, titleText, ArrayList(mediaList), ArrayList(polls))

        stopAllUploadRequests()

        PostUploadingManager.uploadPost(post, PostingRepository.PostingStatus.EDIT)

        postingView?.finish()
    }

    fun getPostForEdit(postID: String?) {
        // A null id finishes the view at once, through the elvis branch after the block.
        postID?.also {
            postingView?.showLoader()

            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    // A response that is not a JSON object returns here, before hideLoader is
                    // called.
                    val jsonObject = json as? JsonObject ?: return

                    val post = JsonUtils.getGSON().fromJson(jsonObject, PostModel::class.java)

                    postingView?.hideLoader()
                    postingView?.initEditMode(post)
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    postingView?.hideLoader()
                    postingView?.showEditableError(error.localizedMessage ?: K.string.error())
                }
            }

            FeedRepository
                .getPostDetails(postID)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)

            this.rememberObserver(observer)

        } ?: postingView?.finish()
    }

    fun isAttahmentUploading(): Boolean {
        return isAttahmentUploading
    }

    fun tryToUploadAttachment(attachment: PostLink) {
        // Emptiness is checked before adding: with A running, adding B returns without starting
        // it, and B starts when the queue advances past A.
        val isNeedToContinue = uploadingAttachments.isEmpty()

        uploadingAttachments.add(attachment)

        if (isNeedToContinue) {
            continueUploading()
        }
    }

    private fun continueUploading() {
        if (uploadingAttachments.isNotEmpty()){
            // The head is not removed here; it stays queued until stopAttachmentUploading drops it
            // on completion, error or cancel.
            uploadAttachment(uploadingAttachments.first())
        }
    }

    private fun uploadAttachment(attachment: PostLink) {
        postingView?.showSavingDraft()
        // Set before the branches, so savePostToDraft is blocked even for attachments that need no
        // upload, until the flag is cleared.
        isAttahmentUploading = true

        // Links, photos that already have a url and videos without a file need no upload. The item
        // is dropped from the queue and a draft save is requested, and the next item starts from
        // onDraftPostComplete.
        if (attachment.linkType == MediaType.LINK.value
            || (attachment.linkType == MediaType.PHOTO.value && attachment.url != null)
            || (attachment.linkType == MediaType.VIDEO.value && attachment.fileUri == null)) {
            isAttahmentUploading = false
            stopAttachmentUploading(attachment.attachmentId)

            postingView?.tryToSaveDraft(true)

        } else if (attachment.linkType == MediaType.PHOTO.value){

            // Always true at this point, since a photo that already has a url was handled by the
            // first branch.
            if (attachment.url == null) {
                // A new signal is stored only when the attachment has an id; the same signal is
                // passed to the uploader below.
                attachment.attachmentId?.also { cancellationSignal = Pair(it, CancellationSignal()) }
                AttachmentsUploadingManager.uploadImage(attachment, object : AttachmentsUploadingManager.AttachmentsUploadingListener{
                    override fun onProgress(progress: Double) {
                        postingView?.showSavingDraft()
                        postingView?.updateUploadingProgress(attachment.attachmentId, progress.toInt())
                    }

                    // The parameter shadows the outer attachment; the uploaded url is written onto
                    // the instance the manager returns.
                    override fun onComplete(uploadedUrl: String?, attachment: PostLink ) {
                        attachment.url = uploadedUrl
                        postingView?.updateUploadingProgress(attachment.attachmentId, 100)

                        isAttahmentUploading = false

                        // A cancelled upload ends here without a draft save or a queue advance;
                        // stopAttachmentUploading already removed the item when it cancelled.
                        if (cancellationSignal?.first == attachment.attachmentId && cancellationSignal?.second?.isCanceled == true) {
                            cancellationSignal = null
                            return
                        }

                        cancellationSignal = null
                        stopAttachmentUploading(attachment.attachmentId)
                        postingView?.tryToSaveDraft(true)
                    }

                    override fun onError(error: String?, throwable: Throwable?) {
                        isAttahmentUploading = false

                        if (cancellationSignal?.first == attachment.attachmentId && cancellationSignal?.second?.isCanceled == true) {
                            cancellationSignal = null
                            return
                        }

                        cancellationSignal = null
                        stopAttachmentUploading(attachment.attachmentId)
                        // Connection failures show the generic no-internet subtitle, and other
                        // failures show the manager's message. The queue then moves on without a
                        // draft save.
                        postingView?.showError(if (throwable?.isInternetConnectionError() == true) K.string.errorNoInternetSubtitle() else error)
                        continueUploading()
                    }

                }, cancellationSignal?.second)
            }

        } else if (attachment.linkType == MediaType.VIDEO.value && attachment.fileUri != null) {
            attachment.attachmentId?.also { cancellationSignal = Pair(it, CancellationSignal()) }
            // The video upload is tied to the server draft through a model holding only its id and
            // partition key, which are null if no draft was created.
            AttachmentsUploadingManager.uploadVideo(attachment, PostModel().apply {
                id = createPostID
                partitionKey = createPartKey
            }, object : AttachmentsUploadingManager.AttachmentsUploadingListener{

                override fun onProgress(progress: Double) {
                    postingView?.showSavingDraft()
                    postingView?.updateUploadingProgress(attachment.attachmentId, progress.toInt())
                }

                // Unlike the photo path, this does not write the returned url onto the attachment.
                override fun onComplete(uploadedUrl: String?, attachment: PostLink ) {
                    postingView?.updateUploadingProgress(attachment.attachmentId, 100)
                    isAttahmentUploading = false

                    // Same cancellation check as the photo path: a cancelled video neither saves a
                    // draft nor advances the queue.
                    if (cancellationSignal?.first == attachment.attachmentId && cancellationSignal?.second?.isCanceled == true) {
                        cancellationSignal = null
                        return
                    }

                    cancellationSignal = null
                    stopAttachmentUploading(attachment.attachmentId)
                    postingView?.tryToSaveDraft(true)
                }

                override fun onError(error: String?, throwable: Throwable?) {
                    isAttahmentUploading = false

                    if (cancellationSignal?.first == attachment.attachmentId && cancellationSignal?.second?.isCanceled == true) {
                        cancellationSignal = null
                        return
                    }

                    cancellationSignal = null
                    stopAttachmentUploading(attachment.attachmentId)
                    postingView?.showError(if (throwable?.isInternetConnectionError() == true) K.string.errorNoInternetSubtitle() else error)
                    // The failed video is already out of the queue, so this starts the next item,
                    // if there is one.
                    continueUploading()
                }
            }, cancellationSignal?.second)
        }
    }

    fun stopAttachmentUploading(attachmentID: String?) {
        // Removes only the first item whose id matches; a null id matches the first queued item
        // that also has a null id.
        uploadingAttachments.firstOrNull { it.attachmentId == attachmentID }?.also { uploadingAttachments.remove(it) }

        // Cancels only when this id is the one in flight; for an item still waiting, removal from
        // the queue is enough.
        if (cancellationSignal?.first == attachmentID) {
            cancellationSignal?.second?.cancel()
            isAttahmentUploading = false
        }
    }

    fun stopAllUploadRequests() {
        uploadingAttachments.clear()
        // Unlike stopAttachmentUploading, this also clears the pair, so later callbacks of the
        // cancelled upload no longer match it by id.
        cancellationSignal?.second?.cancel()
        cancellationSignal = null
        isAttahmentUploading = false
    }

    fun removeVideoFromServer(uploadID: String) {
        // Deletion needs the draft id; both the result and any error are ignored.
        if (createPostID != null) {
            PostingRepository
                .deletePostVideo(createPostID!!, uploadID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({}, {})
        }
    }

    //region PostUploadingListener

    private var firstDraftWasSent = true

    /**
     * This presenter leaves this callback and the other empty callbacks in this region without any
     * action.
     */
    override fun onPostUploadingStarted(post: PostModel, postingStatus: PostingRepository.PostingStatus) {
    }

    override fun onPostUploadingProgress(progress: Int) {
    }

    override fun onDraftPostComplete(post: PostModel?) {
        // firstDraftWasSent starts true, so the event is sent only after a draft created here, and
        // only once per creation.
        if (!firstDraftWasSent){
            NewAnalyticsManager.sendCreatingDraft()
        }

        firstDraftWasSent = true
        postingView?.showSavedDraft()
        // Starts the next queued attachment after each completed draft save; the item just
        // finished has already been removed.
        continueUploading()
    }

    override fun onPostUploadingError(error: String?, throwable: Throwable?, post: PostModel?, postingStatus: PostingRepository.PostingStatus) {
    }

    override fun onPostUploadingComplete(post: PostModel?) {
    }

    //endregion

}
