/*
 * Sets a feed's header title on its view from the presenter's feedType, hashtagID and placeName
 * fields, which a caller assigns before calling getFeedInfo. Hashtag, world and poll feeds get a
 * title built locally. A location feed with a place name fetches the place and shows its name once
 * the response arrives.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.FeedInfo
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UniversalFeedPresenter(context: Context, view: UniversalFeedView) : BasePresenter<UniversalFeedView>(context, view) {
    var placeName: String? = null

    var hashtagID: String? = null

    var feedType: FeedType? = null

    fun getFeedInfo() {
        if (feedType == FeedType.HASHTAG) {
            // For a hashtagID of "news" the title becomes "#news".
            view?.setFeedInfo(FeedInfo().apply { title = "#$hashtagID" })
        } else if (feedType == FeedType.WORLD) {
            view?.setFeedInfo(FeedInfo().apply { title = K.string.world() })
        } else if (feedType == FeedType.POLL) {
            view?.setFeedInfo(FeedInfo().apply { title = K.string.pollsGroupTitle() })
        } else if (feedType != null && feedType!!.isLocationFeed && placeName != null) {
            val observer = object : BaseRequestObserver() {
                // Only a JSON object with a "place" key produces a title; any other response is
                // ignored.
                override fun onRequestSuccess(json: Any) {
                    (json as? JsonObject?)?.takeIf { it.has("place") }?.let { placeJson->
                        val place = JsonUtils.GSON.fromJson(placeJson.get("place"), Place::class.java)
                        view?.setFeedInfo(FeedInfo().apply { title = place.name })
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {

                }
            }
            // subscribeOn runs the request on the IO scheduler wherever it sits in the chain,
            // while observeOn delivers the result on the main thread so the view is touched there.
            SearchRepository.getPlaceById(placeName!!)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            rememberObserver(observer)
        }
    }

}
