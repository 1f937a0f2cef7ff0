/*
 * Loads the pages of a private list and passes them to its view, but of the four list kinds only
 * SAVED makes a request. Bookmark pages are fetched off the main thread and parsed from the posts
 * array of the reply. The posts are then handed to the base presenter, and the view's pagination
 * and loader are updated from the result.
 */
package com.veltaza.feedc.screens.feed.new_api.private_list

import android.content.Context
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PrivateListPagePresenter(context: Context, view: PrivateListPageView) :
    BaseFeedPresenter<PrivateListPageView>(context, view) {

    var privateListScreenType = PrivateListScreenType.DRAFTS

    override fun getScreenName() = "none"

    override fun sendFeedOpenAnalytics() {
    }

    override fun sendPostInteractionAnalytics(interactionType: NewAnalyticsManager.PostInteractionType, post: PostModel?) {
    }

    /**
     * DRAFTS, VOTED and ARCHIVED fall into an empty branch, so no page is requested for them.
     */
    fun getFeed(nextPageIndex: Int) {
        when (privateListScreenType) {
            PrivateListScreenType.SAVED -> getBookmarks(nextPageIndex)
            PrivateListScreenType.DRAFTS,
            PrivateListScreenType.VOTED,
            PrivateListScreenType.ARCHIVED -> {
            }
        }
    }

    private fun getBookmarks(nextPageIndex: Int) {
        object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // A reply that is not an object holding a posts array is ignored, with no call to
                // the view.
                if (json !is JsonObject) return
                if (!json.has("posts")) return
                val jsonArray = json.get("posts")
                if (!jsonArray.isJsonArray) return
                val type = object : TypeToken<List<PostModel>>() {}.type
                val posts: List<PostModel> = JsonUtils.GSON.fromJson(json.get("posts").asJsonArray, type)
                // An empty page ends pagination: page 2 with no posts gives
                // setPaginationParams(false, 2).
                view?.setPaginationParams(posts.isNotEmpty(), nextPageIndex)
                posts.forEach { it.isBookmarked = true }
                // Each post is flagged as bookmarked before it is added, and the second argument
                // is true only for page 0.
                addPosts(posts.toMutableList(), nextPageIndex == 0)
                view?.hideLoader()
            }

            /**
             * A failed request shows the error text and hides the loader.
             */
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
                view?.hideLoader()
            }
        }.also { observer ->
            FeedRepository.getBookmarks(nextPageIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

            rememberObserver(observer)
        }
    }
}
