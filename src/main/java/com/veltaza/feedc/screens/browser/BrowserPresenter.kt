/*
 * Drives a browser screen: it turns a typed address into a URL that answers and passes it to the
 * view, sends upvote and upvote-removal requests, and posts comments. Commenting runs in a fixed
 * order: mentions become HTML, blank text is rejected, attachments are uploaded first through a
 * DispatchGroup, and only then is the comment request sent. Each BaseRequestObserver is handed to
 * rememberObserver, and request results are delivered on the main thread.
 */
package com.veltaza.feedc.screens.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.NewCommentEvent
import com.veltaza.feedc.eventbus.PostUpvotedEvent
import com.veltaza.feedc.extensions.isInternetConnectionError
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.DispatchGroup
import com.veltaza.feedc.network.uploading.CommentsUploadingManager
import com.veltaza.feedc.repository.CommentsRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.utils.mentions.mentions.MentionsEditable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL

class BrowserPresenter(context: Context, view: BrowserView) : BasePresenter<BrowserView>(context, view) {

    var postModel: PostModel? = null

    fun tryConnect(currentUrl: String) {
        // Tries the URL as given, then with http:// and https:// prefixes; falls back to the original URL
        Single.fromCallable({
            var url = currentUrl

            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Each probe waits at most 1000 ms to connect. Reading the content forces the
                // request to be made, and the stream is closed and the connection dropped whether
                // or not the read succeeds.
                connection.connectTimeout = 1000
                try { (connection.content as? Closeable)?.close() } finally { connection.disconnect() }

            } catch (e: Exception) {
                url = "http://" + currentUrl

                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 1000
                    try { (connection.content as? Closeable)?.close() } finally { connection.disconnect() }
                } catch (e: Exception) {
                    url = "https://" + currentUrl

                    try {
                        val connection = URL(url).openConnection() as HttpURLConnection
                        connection.connectTimeout = 1000
                        try { (connection.content as? Closeable)?.close() } finally { connection.disconnect() }
                    } catch (e: Exception) {
                        url = currentUrl
                    }

                }

            }

            url
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : DisposableSingleObserver<String>() {
                    override fun onSuccess(url: String) {
                        view?.initWebView(url)
                    }

                    override fun onError(e: Throwable) {}
                })

    }

    fun upvotePost(post: PostModel?) {
        // The event is posted before the request, carrying the post's current count, so listeners
        // update at once. Both request callbacks are empty, so nothing is undone here if the call
        // fails.
        EventBus.getDefault().post(PostUpvotedEvent(post?.id, true, post?.upvoteCount))

        val responseObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {}
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {}
        }

        // A null post sends a null id and partition key. The ?. chain skips subscribing when the
        // repository returns null.
        FeedRepository.upvotePost(post?.id, post?.partitionKey)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(responseObserver);

        rememberObserver(responseObserver);
    }

    fun removeUpvotePost(post: PostModel?) {
        // Same flow as upvotePost, but the event flag is false.
        EventBus.getDefault().post(PostUpvotedEvent(post?.id, false, post?.upvoteCount))

        val responseObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {}
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {}
        }

        FeedRepository.removeUpvotePost(post?.id, post?.partitionKey)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(responseObserver);

        rememberObserver(responseObserver);
    }

    private fun newComment(comment: Comment, postID: String) {
        view?.showLoader()

        val responseObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()

                // The response is used as the new comment's id only when it is a String. Any other
                // payload skips setting the id, posting the event and sending analytics.
                val id = json as? String

                if (id != null) {
                    comment.id = id
                    EventBus.getDefault().post(NewCommentEvent(comment, postID))

                    // A non-null parentId is logged as "Posted a reply"; a null parentId is logged
                    // as "Posted a comment".
                    AnalyticsManager
                            .getInstance(context)
                            ?.sendGeneralEvent(if (comment.parentId != null) "Posted a reply" else "Posted a comment", "Post View", null)
                }

                // The input is cleared on every success, whether or not an id came back.
                view?.clearCommentInput()
            }

            // On failure the loader is hidden and the comment input is left as it is.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        CommentsRepository
                .newComment(postID, comment.text, comment.links ?: emptyList(), comment.mentions ?: emptyList(), comment.parentId)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(responseObserver)

        rememberObserver(responseObserver)
    }

    fun comment(editable: MentionsEditable?, attachments: List<PostLink>, postID: String) {
        // Mentions in the editable are turned into HTML text. A null editable gives an empty
        // string, which then fails the blank check.
        val comment = editable?.let {
            PostingRepository.replaceMentionsTextToHtml(it)
        } ?: ""

        // Whitespace-only text such as "   " trims to empty and is rejected before any loader is
        // shown or request is made.
        if (comment.trim().isEmpty()) {
            showError(K.string.errorCommentMinChar())
            return
        }

        view?.showLoader()

        // The trimmed text is stored together with a copy of the attachment list.
        val commentModel = CommentsRepository.createCommentModel(comment.trim(), attachments.toList(), null)

        if (attachments.isNotEmpty()) {
            // The group's completion runnable is posted to the main looper, so newComment, which
            // touches the view, runs on the main thread.
            val dispatchGroup = DispatchGroup(Runnable {
                Handler(Looper.getMainLooper()).post {
                    newComment(commentModel, postID)
                }
            })

            // The group is entered once per attachment before uploading starts; for example, three
            // attachments give three enters.
            attachments.forEach { _ ->
                dispatchGroup.enter()
            }

            // Upload failures hide the loader and show a message on the main thread. Connection
            // errors get the generic no-internet subtitle, and other errors show the manager's
            // message.
            CommentsUploadingManager.uploadCommentAttachments(attachments, dispatchGroup) { errorMessage: String?, error: Throwable? ->
                Handler(Looper.getMainLooper()).post {
                    view?.hideLoader()
                    view?.showError(if (error?.isInternetConnectionError() == true) K.string.errorNoInternetSubtitle() else errorMessage)
                }
            }
        }
        else {
            // Without attachments the comment is sent right away.
            newComment(commentModel, postID)
        }
    }
}
