/*
 * Drives a post detail screen: it loads one post, then its comments, then a paged list of similar
 * posts, and it handles comment posting, replies, removal, reporting, upvotes and analytics for
 * that view. Loading runs as a chain: getPostDetails on success calls getComments(0), and the
 * first comment page, whether it succeeds or fails, starts the view's pagination at index 0 if the
 * view is a PaginationListener. Every request reads the shared postID, so postID must be set
 * before any loading call. Each request builds a BaseRequestObserver that calls back into the view
 * on the main thread.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.SeenPostEvent
import com.veltaza.feedc.extensions.isInternetConnectionError
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.DispatchGroup
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager.FeedCategory
import com.veltaza.feedc.network.NewAnalyticsManager.PostInteractionType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.CommentsUploadingManager
import com.veltaza.feedc.repository.CommentsRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.veltaza.feedc.utils.mentions.mentions.MentionsEditable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

/**
 * The view is nullable inside the callbacks, so every update goes through a safe call and is
 * silently skipped when no view is attached.
 */
class PostDetailsPresenter(context: Context, view: PostDetailsView) : BaseFeedPresenter<PostDetailsView>(context, view) {

    /**
     * Shared by every request and by the analytics split below; the comment() path takes its own
     * postID parameter instead.
     */
    var postID: String? = null

    /**
     * Loads one page of similar posts; nextPageIndex is both the page requested and the index
     * handed back to the view for the next scroll.
     */
    fun getSimilarPosts(nextPageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // A response that is not a JSON array is dropped without touching the view, so
                // pagination parameters stay unchanged.
                val data = json as? JsonArray ?: return

                val itemsArray = JsonUtils.GSON.fromJson<List<PostModel>>(data.asJsonArray, object : TypeToken<List<PostModel>>() { }.type)

                // More pages are assumed only while a page comes back non-empty, so an empty page
                // stops further loading.
                view?.setPaginationParams(itemsArray.isNotEmpty(), nextPageIndex)
                // The section label and the feed-open analytics are emitted once, for the first
                // page, and only if it has posts; page 0 with no results adds nothing.
                if (nextPageIndex == 0) {
                    if (itemsArray.isNotEmpty()) {
                        sendFeedOpenAnalytics()
                        view?.addFeedCells(listOf(FeedCell().apply {
                            type = FeedCellType.LABEL
                            marginTopDp = 4f
                            marginBottomDp = 1f
                            title = K.string.similarPosts()
                        }))
                    }
                }

                addPosts(itemsArray, false)
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // On failure, pagination is switched off at the current index so the scroll
                // listener stops asking for more.
                view?.setPaginationParams(false, nextPageIndex)
                view?.hideLoader()
            }
        }

        // The second argument is true only for the first page.
        FeedRepository
                .getSimilarPosts(postID, nextPageIndex == 0)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

        rememberObserver(observer)
    }

    fun getPostDetails() {

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only a JSON object is parsed; any other success payload leaves the screen as it
                // is and does not start loading comments.
                if (json is JsonObject) {
                    val post = JsonUtils.GSON.fromJson(json, PostModel::class.java)

                    // Posts are cleared before the details are set, so a reload does not leave
                    // stale cells behind.
                    view?.clearPosts()

                    EventBus.getDefault().post(SeenPostEvent(postID))
                    view?.setPostDetails(post)

                    // Comments are loaded only after the post itself arrived, which is what starts
                    // the rest of the loading chain.
                    getComments(0)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                // Falls back to the post-removed message when the error has no localized message.
                view?.showPostDetailsError(error.localizedMessage ?: K.string.errorPostRemoved())
            }
        }

        FeedRepository
                .getPostDetails(postID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

        rememberObserver(observer)
    }

    /**
     * Loads one page of top-level comments for postID.
     */
    fun getComments(pageIndex: Int) {

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonArray) {
                    val comments = JsonUtils.GSON.fromJson<MutableList<Comment>>(json, object : TypeToken<List<Comment>>() { }.type)

                    // The view receives the index of the next page, for example pageIndex 2 gives
                    // 3.
                    view?.addCommentList(comments, pageIndex + 1)

                    // Similar-post pagination starts only after the first comment page, so
                    // comments appear above similar posts.
                    if (pageIndex == 0) {
                        (view as? FeedlPaginationScrollListener.PaginationListener)?.startLoadingMoreItems(0)
                    }
                }

                // The loader is hidden even when the payload is not an array.
                view?.hideLoader()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
                // The first page starts pagination on failure as well, so similar posts still load
                // when comments fail.
                if (pageIndex == 0) {
                    (view as? FeedlPaginationScrollListener.PaginationListener)?.startLoadingMoreItems(0)
                }
            }
        }
        CommentsRepository
                .getCommentList(postID, pageIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

        rememberObserver(observer)
    }

    /**
     * Loads one page of replies under parentId; the view gets parentId and pageIndex + 1 so it can
     * place them and ask for the next page.
     */
    fun getCommentReplies(parentId: String?, pageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonArray) {
                    val comments = JsonUtils.GSON.fromJson<MutableList<Comment>>(json, object : TypeToken<List<Comment>>() { }.type)

                    view?.addReplies(comments, parentId, pageIndex + 1)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // Reply loading never shows or hides the loader; only the error is surfaced.
                view?.showError(error.localizedMessage)
            }
        }
        CommentsRepository
                .getCommentReplies(parentId, postID, pageIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

        rememberObserver(observer)
    }


    /**
     * Becomes the parent id of the next new comment; newComment reports the upload as a reply
     * whenever that parent id is not null.
     */
    var replyCommentID: String? = null
    var isEditComment: Boolean = false

    fun comment(editable: MentionsEditable?, attachments: List<PostLink>, postID: String) {
        // Mentions are turned into HTML and the result trimmed, so a null editable or
        // whitespace-only text becomes empty.
        val uploadText = editable?.let { PostingRepository.replaceMentionsTextToHtml(it) }.orEmpty().trim()

        if (uploadText.isEmpty()) {
            showError(K.string.errorCommentMinChar())
            return
        }

        if (isEditComment) {
            editComment(replyCommentID, uploadText)
            return
        }

        view?.showLoader()

        // The model is built before any upload, so the same instance is posted once attachments
        // finish.
        val comment = CommentsRepository.createCommentModel(uploadText, attachments.toList(), replyCommentID)

        if (attachments.isNotEmpty()) {

            // Posts the comment once every attachment has left the group
            val dispatchGroup = DispatchGroup {
                Handler(Looper.getMainLooper()).post {
                    newComment(comment, postID)
                }
            }
            // The group is entered once per attachment before uploading starts, for example three
            // attachments mean three enters, so the completion block cannot run early.
            attachments.forEach { _ ->
                dispatchGroup.enter()
            }

            CommentsUploadingManager.uploadCommentAttachments(attachments, dispatchGroup) { error, throwable ->
                Handler(Looper.getMainLooper()).post {
                    view?.hideLoader()
                    // A connection error is replaced by the no-internet subtitle; any other
                    // failure shows the error text passed in.
                    view?.showError(throwable.takeIf { it?.isInternetConnectionError() ?: false }?.run { K.string.errorNoInternetSubtitle() } ?: error)
                }
            }
        } else {
            newComment(comment, postID)
        }
    }

    private fun editComment(commentId: String?, uploadText: String) {

    }

    /**
     * Sends the comment and, on success, gives it the id returned by the server before adding it
     * to the view.
     */
    private fun newComment(comment: Comment, postID: String) {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()

                (json as? String)?.let { commentId ->
                    comment.id = commentId
                    view?.addComment(comment)

                    AnalyticsManager.getInstance(context)?.sendGeneralEvent(if (comment.parentId != null) "Posted a reply" else "Posted a comment", "Post View", null)

                    view?.tryToShowEnableNotifications()
                }

                view?.clearCommentInput()
            }

            // On failure the input is left as it was, so the user can retry.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        CommentsRepository.newComment(postID, comment.text, comment.links.orEmpty(), comment.mentions.orEmpty(), comment.parentId)
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

        rememberObserver(observer)
    }

    fun handleCommentOptions(comment: Comment?, post: PostModel?) {
        val options = arrayListOf<String>()

        when {
            // Branch order matters: the author of a comment gets only delete, even when they also
            // own the post; the post owner gets delete and report on others' comments; everyone
            // else gets only report.
            comment?.user?.userId == ConfigManager.getUserModel()?.id -> {
                options.add(K.string.delete())
            }

            post?.user?.userId == ConfigManager.getUserModel()?.id -> {
                options.add(K.string.delete())
                options.add(K.string.report())
            }

            else -> {
                options.add(K.string.report())
            }
        }

        view?.showCommentOptions(options, comment)
    }

    /**
     * Success does nothing here, so removing the comment from the list is left to the caller.
     */
    fun removeComment(comment: Comment?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {}
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }

        CommentsRepository.removeComment(comment?.id, postID)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Reports the comment's author, not the comment; results and errors are ignored and no
     * observer is kept.
     */
    fun reportComment(comment: Comment?) {
        UsersRepository.reportUser(comment?.user?.userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
    }

    fun requestNewCommentCount() {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {

                // The count is updated only when the object carries commentCount; other payloads
                // are ignored.
                if (json is JsonObject && json.has("commentCount")) {
                    view?.updateCommentCount(json.get("commentCount").asInt)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        CommentsRepository
                .getCommentCount(postID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

        rememberObserver(observer)
    }

    /**
     * Fire-and-forget: success and failure are both ignored.
     */
    fun upvoteComment(comment: Comment?) {
        CommentsRepository.upvoteComment(comment?.id, postID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
    }

    /**
     * Fire-and-forget, like upvoteComment.
     */
    fun removeUpvoteComment(comment: Comment?) {
        CommentsRepository.removeUpvoteComment(comment?.id, postID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
    }

    override fun getScreenName(): String = "Post View"

    override fun sendPostInteractionAnalytics(interactionType: PostInteractionType, post: PostModel?) {
        // Comment interactions carry no category. Any other interaction is tagged as similar posts
        // when its post id differs from postID, and as post view for this post itself. For
        // example, an id "a" on a screen for "b" counts as similar posts.
        NewAnalyticsManager.sendPostInteractionEvent(interactionType, post, when (interactionType) {
            PostInteractionType.COMMENT -> null
            else -> if (post?.id != postID)
                FeedCategory.SIMILAR_POSTS
            else
                FeedCategory.POST_VIEW
        })
    }

    /**
     * Sent from getSimilarPosts only when the first page has results.
     */
    override fun sendFeedOpenAnalytics() {
        NewAnalyticsManager.sendFeedOpenEvent(FeedCategory.SIMILAR_POSTS)
    }
}
