/*
 * Loads the home feed page by page for the selected feed type and adds extra cells to the first
 * page. getFeed picks a repository call by feedType, runs it on the io scheduler and delivers the
 * result on the main thread. On success it parses the posts, sets the empty state and pagination,
 * and adds the posts. It may then request streams, a weather cell, or a "latest" label plus city
 * and country trending widgets. The poll, hashtag and trending-post requests each build a FeedCell
 * for the view and ignore errors. changeLocation saves the user's place, refreshes user info and
 * announces the change through EventBus; each observer created here is passed to rememberObserver.
 */
package com.veltaza.feedc.screens.feed.new_api.home

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.ChangeLocationEvent
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.WidgetPollModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class HomeFeedPagePresenter(context: Context, view: HomeFeedPageView) : BaseFeedPresenter<HomeFeedPageView>(context, view) {

    /**
     * Chooses the repository call in getFeed, whether streams are fetched, which extra cells are
     * added, and the label sent with analytics; set it before calling getFeed.
     */
    var feedType = FeedType.LOCAL

    /**
     * A nextPageIndex of 0 means the first page; the repository only receives the boolean
     * nextPageIndex == 0.
     */
    fun getFeed(nextPageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // True only on page 0 for FOLLOWING, LOCAL or NEWS, so every later use of it
                // already implies the first page.
                val ifNeedStreams = ifNeedStreams(nextPageIndex)
                // A response of any other JSON shape produces no view call at all.
                if (json is JsonArray) {
                    val posts = JsonUtils.GSON.fromJson<List<PostModel>>(json, object : TypeToken<List<PostModel>>() {

                    }.type)

                    if (feedType === FeedType.NEWS && nextPageIndex == 0) {
                        view?.notifyInitialFeedLoaded()
                    }

                    // Only an empty first page shows the empty state; an empty later page hides it
                    // and leaves the existing list alone.
                    if (posts.isEmpty() && nextPageIndex == 0) {
                        view?.showEmptyState()
                    } else {
                        view?.hideEmptyState()
                    }

                    // The first argument is false once a page comes back empty, which is how
                    // pagination learns there is nothing more.
                    view?.setPaginationParams(posts.isNotEmpty(), nextPageIndex)
                    // The second argument marks a first-page load, and the third equals
                    // ifNeedStreams, since that value is already limited to page 0.
                    addPosts(posts, nextPageIndex == 0, ifNeedStreams && nextPageIndex == 0)
                    view?.hideLoader()

                    if (ifNeedStreams) {
                        getStreams(null, feedType)
                    }

                    // Reached by LOCAL, FOR_YOU and TRENDING on a non-empty first page; for
                    // example, LOCAL gets streams and a weather cell at position 1, while FOR_YOU
                    // gets the weather cell at position 0 and a scroll to the top.
                    if (feedType !== FeedType.FOLLOWING && feedType !== FeedType.NEWS && nextPageIndex == 0 && posts.isNotEmpty()) {
                        // The weather arrives later, so the subtitle reads the current place again
                        // at that moment rather than when the request started.
                        getWeather(LocationManager.getCurrentPlace()?.id) { weatherWidgetModel ->
                            view?.apply {
                                val cell = FeedCell().apply {
                                    type = FeedCellType.WEATHER
                                    marginBottomDp = 1f
                                    marginTopDp = 4f
                                    title = K.string.nowIn()
                                    subtitle = LocationManager.getCurrentPlace()?.name
                                    this.weatherWidgetModel = weatherWidgetModel
                                }
                                // When streams were requested for this page, the weather cell goes
                                // at position 1 instead of 0.
                                addCell(cell, if (ifNeedStreams) 1 else 0)
                            }
                            if (!ifNeedStreams) {
                                view?.scrollUp()
                            }
                        }
                    } else if (feedType === FeedType.NEWS && nextPageIndex == 0 && posts.isNotEmpty()) {
                        view?.apply {
                            val cell = FeedCell().apply {
                                type = FeedCellType.LABEL
                                title = K.string.latest()
                                marginTopDp = 4f
                                marginBottomDp = 1f
                            }
                            addCell(cell, 1)
                        }
                        getTrendingPosts(FeedType.CITY)
                        getTrendingPosts(FeedType.COUNTRY)
                    }
                }
            }

            // A failed request leaves pagination parameters and the current list unchanged.
            override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {
                view?.showError(exception.localizedMessage)
                view?.hideLoader()
            }
        }
        // For any feed type not listed, no request is made, but the observer is still remembered.
        when (feedType) {
            FeedType.LOCAL -> FeedRepository.getLocalFeed(nextPageIndex == 0).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
            FeedType.FOLLOWING -> FeedRepository.getFollowingFeed(nextPageIndex == 0).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
            FeedType.NEWS -> FeedRepository.getNewsFeed(nextPageIndex == 0).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
            FeedType.FOR_YOU -> FeedRepository.getForYouFeed(nextPageIndex == 0).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
            FeedType.TRENDING -> FeedRepository.getTrendingFeed(nextPageIndex == 0).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
            else -> {
            }
        }
        rememberObserver(observer)
    }

    /**
     * Example: LOCAL at page 0 gives true, FOR_YOU at page 0 gives false, and LOCAL at page 2
     * gives false.
     */
    fun ifNeedStreams(nextPageIndex: Int): Boolean = nextPageIndex == 0 && (feedType === FeedType.FOLLOWING || feedType === FeedType.LOCAL || feedType === FeedType.NEWS)

    /**
     * The country code of the current place may be null; a missing "polls" key, a non-array value
     * or an empty list adds no cell, and errors are ignored.
     */
    fun getPollWidget() {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    val `object` = json
                    if (`object`.has("polls")) {
                        val pollsElement = `object`["polls"]
                        if (pollsElement.isJsonArray) {
                            val polls = JsonUtils.GSON.fromJson<List<WidgetPollModel>>(pollsElement.asJsonArray, object : TypeToken<List<WidgetPollModel>>() {

                            }.type)
                            if (polls.isNotEmpty()) {
                                val cell = FeedCell().apply {
                                    type = FeedCellType.POLL_WIDGET
                                    this.polls = polls
                                    title = K.string.pollsGroupTitle()
                                }
                                view?.addPollWidget(cell)
                            }
                        }
                    }
                }
            }

            override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {

            }
        }
        FeedRepository.getPollWidget(LocationManager.getCurrentPlace()?.getCountryCode()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Works like getPollWidget but reads the "hashTags" key; no cell is added when the list is
     * empty or absent.
     */
    fun getTrendingHashtags() {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    val `object` = json
                    if (`object`.has("hashTags")) {
                        val trendingHashtags = `object`["hashTags"]
                        if (trendingHashtags.isJsonArray) {
                            val hashtags = JsonUtils.GSON.fromJson<List<Hashtag>>(trendingHashtags.asJsonArray, object : TypeToken<List<Hashtag>>() {

                            }.type)
                            if (hashtags.isNotEmpty()) {
                                val cell = FeedCell().apply {
                                    type = FeedCellType.HASHTAG_GROUP
                                    this.hashtags = hashtags
                                    title = K.string.trendingHashtags()
                                }

                                view?.addTrendingHashtagWidget(cell)
                            }
                        }
                    }
                }
            }

            override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {

            }
        }
        FeedRepository.getTrendingHashtags(LocationManager.getCurrentPlace()?.getCountryCode()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Cached streams are stored per feed type under feedType.value; a type with no entry yields an
     * empty list.
     */
    fun getCachedStreams(): List<Stream> {
        val map = SharedPreferenceManager.getHomeFeedCachedStreams()
        return map[feedType.value] ?: emptyList()
    }

    /**
     * With a null placeId the place is cleared locally and in the stored user model, and the event
     * is posted without any server request.
     */
    fun changeLocation(placeId: String?) {
        // The loader is hidden in this method only when the place update fails.
        view?.showLoader()
        if (placeId == null) {
            LocationManager.setCurrentPlace(null)
            ConfigManager.updateUserInfo(ConfigManager.getUserModel()?.apply {
                place = null
            })

            EventBus.getDefault().post(ChangeLocationEvent(null))
        } else {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    // The change event is posted after the user info request whether it succeeds
                    // or fails, so a failed refresh still reaches listeners with the new placeId.
                    val userInfoObserver = object : BaseRequestObserver() {
                        override fun onRequestSuccess(json: Any) {
                            LocationManager.setCurrentPlace(null)
                            EventBus.getDefault().post(ChangeLocationEvent(placeId))
                        }

                        override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {
                            LocationManager.setCurrentPlace(null)
                            EventBus.getDefault().post(ChangeLocationEvent(placeId))
                        }
                    }

                    ConfigRepository.requestUserInfo(userInfoObserver)
                }

                override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {
                    view?.showError(exception.localizedMessage)
                    view?.hideLoader()
                }
            }

            // If updateUserPlace returns null, the safe calls skip the request entirely and the
            // loader stays visible.
            SettingsRepository.updateUserPlace(placeId)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
            rememberObserver(observer)
        }
    }

    /**
     * Builds the trending widget for CITY or COUNTRY, taking the place from the first post's
     * location.
     */
    fun getTrendingPosts(type: FeedType) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonArray) {
                    val posts = JsonUtils.GSON.fromJson<List<PostModel>>(json, object : TypeToken<List<PostModel>>() {

                    }.type)
                    if (posts.isNotEmpty()) {
                        // When the first post has no location, CITY still gets a widget with an
                        // empty title and no place id for the weather call, while COUNTRY gets
                        // nothing.
                        val location = posts.first().location
                        // CITY pairs the posts with the weather for that place and titles them
                        // with placeName, or an empty string.
                        if (type === FeedType.CITY) {
                            getWeather(location?.placeId
                            ) { weatherWidgetModel -> view?.addTrendingPosts(posts, type, location?.placeName ?: "", weatherWidgetModel) }
                        } else {
                            // Any other type needs a placeId and looks up the place by id to title
                            // the widget with its country; no weather is attached.
                            location?.placeId?.also { placeId ->
                                val placeObserver = object : BaseRequestObserver() {
                                    override fun onRequestSuccess(json: Any) {
                                        if (json is JsonObject) {
                                            // A place response without a "place" key adds no
                                            // widget.
                                            if (json.has("place")) {
                                                val place = JsonUtils.GSON.fromJson(json.get("place"), Place::class.java)
                                                view?.addTrendingPosts(posts, type, place?.country ?: "", null)
                                            }
                                        }
                                    }

                                    override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {

                                    }
                                }
                                SearchRepository.getPlaceById(placeId)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(placeObserver)
                                // This observer is remembered only once the trending request has
                                // succeeded, because it is created inside that callback.
                                rememberObserver(placeObserver)
                            }
                        }
                    }
                }
            }

            override fun onRequestError(exception: Throwable, errorCode: Int?, errorField: String?) {
            }
        }

        FeedRepository.getTrendingPostsWidget(type).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
        rememberObserver(observer)
    }

    override fun sendPostInteractionAnalytics(interactionType: NewAnalyticsManager.PostInteractionType, post: PostModel?) {
        // The feed label is the enum name lower-cased with the default locale, so FOR_YOU becomes
        // "for_you".
        NewAnalyticsManager.sendPostInteractionEvent(interactionType, post, NewAnalyticsManager.FeedCategory.HOME, null, feedType.name.toLowerCase(), null)
    }

    override fun sendFeedOpenAnalytics() {
        // The final flag is true only for the NEWS feed.
        NewAnalyticsManager.sendFeedOpenEvent(NewAnalyticsManager.FeedCategory.HOME, null, feedType.name.toLowerCase(), feedType === FeedType.NEWS)
    }

    /**
     * Every feed type reports the same screen name.
     */
    override fun getScreenName(): String = "Infinity Feed"
}
