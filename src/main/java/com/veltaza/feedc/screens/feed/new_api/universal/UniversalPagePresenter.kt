/*
 * Loads pages of posts for one of several feed kinds and sends analytics tagged with that kind.
 * Callers set feedType, subtype and the place or hashtag fields, then call getFeed. getFeed picks
 * a FeedRepository request from feedType, runs it on the io scheduler, delivers the result on the
 * main thread and registers the observer with rememberObserver. Each parsed page goes to addPosts
 * and to the view's pagination. Both analytics methods map feedType and subtype in the same way.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import android.content.Context

import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UniversalPagePresenter(context: Context, view: UniversalPageView): BaseFeedPresenter<UniversalPageView>(context, view) {

    /**
     * Chooses both the repository request in getFeed and the analytics category; a value outside
     * the five handled kinds loads nothing and reports a null category.
     */
    var feedType: FeedType? = null
    var subtype: FeedType? = null
    /**
     * Required for COUNTRY and CITY requests, which are skipped while it is null, and passed to
     * getStreams.
     */
    var placeName: String? = null
    /**
     * Required for HASHTAG requests, which are skipped while it is null.
     */
    var hashtagID: String? = null

    override fun getScreenName(): String {
        return "Infinity Feed"
    }

    override fun sendPostInteractionAnalytics(interactionType: NewAnalyticsManager.PostInteractionType, post: PostModel?) {
        var feedCategory: NewAnalyticsManager.FeedCategory? = null
        when (feedType) {
            FeedType.WORLD -> feedCategory = NewAnalyticsManager.FeedCategory.WORLD
            FeedType.CITY -> feedCategory = NewAnalyticsManager.FeedCategory.CITY
            FeedType.COUNTRY -> feedCategory = NewAnalyticsManager.FeedCategory.COUNTRY
            FeedType.HASHTAG -> feedCategory = NewAnalyticsManager.FeedCategory.HASHTAG
            FeedType.POLL -> feedCategory = NewAnalyticsManager.FeedCategory.POLL
            else -> {}
        }

        // The label is null when there is no subtype, "latest" for LOCAL, and otherwise the
        // lowercased enum name, so NEWS gives "news".
        NewAnalyticsManager.sendPostInteractionEvent(interactionType, post, feedCategory, null, subtype?.let { if (subtype == FeedType.LOCAL) "latest" else subtype?.name?.toLowerCase() } )
    }

    override fun sendFeedOpenAnalytics() {
        var feedCategory: NewAnalyticsManager.FeedCategory? = null
        when (feedType) {
            FeedType.WORLD -> feedCategory = NewAnalyticsManager.FeedCategory.WORLD
            FeedType.CITY -> feedCategory = NewAnalyticsManager.FeedCategory.CITY
            FeedType.COUNTRY -> feedCategory = NewAnalyticsManager.FeedCategory.COUNTRY
            FeedType.HASHTAG -> feedCategory = NewAnalyticsManager.FeedCategory.HASHTAG
            FeedType.POLL -> feedCategory = NewAnalyticsManager.FeedCategory.POLL
            else -> {}
        }

        // The last argument is true only when subtype is LOCAL.
        NewAnalyticsManager.sendFeedOpenEvent(feedCategory, null, subtype?.let { if (subtype == FeedType.LOCAL) "latest" else subtype?.name?.toLowerCase() }, subtype == FeedType.LOCAL )

    }

    fun getFeed(nextPageIndex: Int) {

        val feedObs = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Streams follow only the first page of a location feed on its LOCAL or NEWS tab;
                // later pages and other subtypes skip them.
                val isLastInLocalTab = nextPageIndex == 0 && (feedType?.isLocationFeed ?: false) && (subtype == FeedType.LOCAL || subtype == FeedType.NEWS)

                if (json is JsonArray) {
                    val postModels = JsonUtils.GSON.fromJson<List<PostModel>>(json, object : TypeToken<List<PostModel>>() {

                    }.type)

                    // A non-empty page keeps pagination going and an empty one ends it; addPosts
                    // gets true as its second argument only for page 0.
                    view?.setPaginationParams(!postModels.isEmpty(), nextPageIndex)
                    addPosts(postModels, nextPageIndex == 0, isLastInLocalTab)
                    view?.hideLoader()

                    if (isLastInLocalTab) {
                        // load streams for the current place and subtype
                        getStreams(placeName, subtype)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
                view?.hideLoader()
            }
        }

        // Repositories receive only whether this is page 0, not the index itself, plus subtype's
        // value, or 0 when subtype is null; POLL ignores subtype.
        when (feedType) {
            FeedType.WORLD -> { FeedRepository.getWorldFeed(nextPageIndex == 0, subtype?.value ?: 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(feedObs) }
            FeedType.COUNTRY -> { placeName?.let { FeedRepository.getCountryFeed(it, nextPageIndex == 0, subtype?.value ?: 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(feedObs) } }
            FeedType.CITY -> { placeName?.let { FeedRepository.getCityFeed(it, nextPageIndex == 0, subtype?.value ?: 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(feedObs) } }
            FeedType.HASHTAG -> { hashtagID?.let { FeedRepository.getHashtagFeed(it, nextPageIndex == 0, subtype?.value ?: 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(feedObs) } }
            FeedType.POLL -> {
                FeedRepository.getPollsFeed(nextPageIndex == 0)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(feedObs)
            }
            else -> {}
        }

        // Registered even when this feedType made no request.
        rememberObserver(feedObs)
    }
}
