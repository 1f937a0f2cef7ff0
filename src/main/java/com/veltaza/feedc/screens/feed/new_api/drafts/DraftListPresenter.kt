/*
 * Loads the user's draft posts page by page and, when a draft is picked, fetches its full details
 * so posting can continue. Each request runs on the io scheduler and delivers to an anonymous
 * BaseRequestObserver on the main thread, which is then passed to rememberObserver. Results and
 * errors reach the DraftListView, and page lists go to the base presenter's addPosts. Analytics
 * hooks do nothing and the screen name is "none".
 */
package com.veltaza.feedc.screens.feed.new_api.drafts

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DraftListPresenter(context: Context, view: DraftListView) :
    BaseFeedPresenter<DraftListView>(context, view) {

    /**
     * A response that is not a JSON object, or has no "posts" array, is dropped without any view
     * update, so pagination and the empty state keep their old values.
     */
    fun getDraftPosts(pageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    if (json.has("posts") && json["posts"].isJsonArray) {
                        val type = object : TypeToken<List<PostModel>>() {}.type
                        val posts: List<PostModel> = JsonUtils.GSON.fromJson(
                            json["posts"].asJsonArray, type
                        )
                        // The empty state shows only when the first page is empty. A later empty
                        // page, say page 3 returning [], hides it and sends
                        // setPaginationParams(false, 3) to end paging.
                        if (pageIndex == 0 && posts.isEmpty()) {
                            view?.showEmptyState()
                        } else {
                            view?.hideEmptyState()
                        }
                        view?.setPaginationParams(posts.isNotEmpty(), pageIndex)
                        // The second argument tells addPosts whether this is page 0.
                        addPosts(posts.toMutableList(), pageIndex == 0)

                        // The total draft count is read only with the first page and only when
                        // "count" is a JSON primitive.
                        if (pageIndex == 0 && json.has("count") && json["count"].isJsonPrimitive) {
                            view?.showDraftListCount(json["count"].asInt)
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // Any failure reports no further pages with page index 0 before the message is
                // shown.
                view?.setPaginationParams(false, 0)
                view?.showError(error.localizedMessage)
            }
        }

        // subscribeOn applies to the source wherever it sits in the chain, so the request runs on
        // io and both callbacks run on the main thread.
        PostingRepository.getDraftPosts(pageIndex)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(observer)

        rememberObserver(observer)
    }

    /**
     * Drafts offer only two options, edit then delete. The view gets these labels along with the
     * post.
     */
    override fun handleOptions(post: PostModel?) {
        val buttonList = ArrayList<String>()
        buttonList.add(K.string.edit())
        buttonList.add(K.string.delete())
        view?.showPostOptions(buttonList, post)
    }

    /**
     * The loader is shown before the request and hidden in both callbacks. A non-object success
     * response hides it and does nothing else.
     */
    fun getPostToContinuePosting(postModel: PostModel?) {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                if (json is JsonObject) {
                    val post = JsonUtils.GSON.fromJson(json, PostModel::class.java)
                    // Every video attachment of the fetched draft gets isVideoUploaded = true
                    // before the post goes to continuePosting.
                    post.mediaAttachments.filter { it.linkType == MediaType.VIDEO.value }
                        .forEach { it.isVideoUploaded = true }
                    view?.continuePosting(post)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                // When the error has no localized message, the errorPostRemoved text is shown.
                view?.showError(error.localizedMessage
                    ?: K.string.errorPostRemoved())
            }
        }

        // The id may be null here and is passed on unchanged.
        FeedRepository.getPostDetails(postModel?.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(observer)

        rememberObserver(observer)
    }

    override fun getScreenName(): String = "none"

    override fun sendFeedOpenAnalytics() = Unit

    override fun sendPostInteractionAnalytics(
        interactionType: NewAnalyticsManager.PostInteractionType,
        post: PostModel?,
    ) = Unit
}
