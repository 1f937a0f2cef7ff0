/*
 * Loads pages of video posts for the gallery and pushes them to its view, tagging analytics with
 * the video feed category. getVideoFeed picks the request by mode, runs it on an io thread and
 * parses the JSON array into posts on the main thread. It then updates the empty state, the
 * pagination and the post list, in that order. Fill the initial post list before the first VIDEOS
 * load, since it seeds the similarity request.
 */
package com.veltaza.feedc.screens.feed.new_api.videos

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager.FeedCategory
import com.veltaza.feedc.network.NewAnalyticsManager.PostInteractionType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VideoGalleryPresenter(context: Context, view: VideoGalleryView) : BaseFeedPresenter<VideoGalleryView>(context, view) {

    override fun getScreenName(): String {
        return "none"
    }

    /**
     * Callers fill this through getInitPosts, which returns this same mutable list; only its first
     * element is read here.
     */
    private lateinit var initPosts: MutableList<PostModel>
    private var mode = VideoGalleryMode.VIDEOS

    fun getInitPosts() = initPosts
    fun getMode() = mode
    fun setMode(mode: VideoGalleryMode) { this.mode = mode }

    init {
        initPosts = mutableListOf()
    }

    override fun sendPostInteractionAnalytics(interactionType: PostInteractionType, post: PostModel?) {
        NewAnalyticsManager.sendPostInteractionEvent(
            interactionType,
            post,
            FeedCategory.VIDEO,
        )
    }

    override fun sendFeedOpenAnalytics() {
        NewAnalyticsManager.sendFeedOpenEvent(
            FeedCategory.VIDEO
        )
    }

    fun getVideoFeed(nextPageIndex: Int) {
        run {
                when (mode) {
                    // Videos similar to the first initial post and its first video attachment
                    VideoGalleryMode.VIDEOS -> {
                        // With no initial posts, or a first post that has no video attachment, the
                        // matching argument is null.
                        FeedRepository.getSimilarVideos(
                            initPosts.firstOrNull()?.id,
                            initPosts.firstOrNull()?.mediaAttachments?.firstOrNull { it.linkType == MediaType.VIDEO.value }?.attachmentId,
                            nextPageIndex == 0
                        )
                    }
                    VideoGalleryMode.SEARCH -> {
                        FeedRepository.getVideosFeed(nextPageIndex == 0)
                    }
                }
            }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribeWith(object : BaseRequestObserver() {

                override fun onRequestSuccess(json: Any) {
                    // Any other JSON shape is ignored, leaving the view as it was.
                    if (json !is JsonArray) return

                    val posts = JsonUtils.GSON.fromJson<List<PostModel>>(json, object : TypeToken<List<PostModel>>() {}.type)

                    // Example: page 0 returning an empty list shows the empty message. Page 3
                    // returning an empty list hides the empty state, sets pagination with no more
                    // pages, adds nothing and appends the empty view.
                    if (posts.isEmpty() && nextPageIndex == 0) {
                        view?.setEmptyMessage(K.string.noResultsFor(""))
                        view?.showEmptyState()
                    } else {
                        view?.hideEmptyState()
                    }

                    view?.setPaginationParams(posts.isNotEmpty(), nextPageIndex)
                    addPosts(posts, nextPageIndex == 0)

                    view?.hideLoader()
                    if (posts.isEmpty()) {
                        view?.addEmptyView()
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.showError(error.localizedMessage)
                    view?.hideLoader()
                }
            })
            ?.also { rememberObserver(it) }
    }
}
