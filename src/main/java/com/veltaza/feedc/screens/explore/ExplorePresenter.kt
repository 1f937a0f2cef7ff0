/*
 * Loads explore data for the view: getPopularHashtags fetches hashtags and getExploreResponse
 * fetches places. Both start the request on the io scheduler, get the result on the main thread,
 * read one array from the JsonObject with Gson and hand the list to the view. On error the loader
 * is hidden and the error's localized message is shown. Each observer is passed to
 * rememberObserver after it subscribes.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Hashtag
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ExplorePresenter(context: Context, view: ExploreView) : BasePresenter<ExploreView>(context, view) {

    fun getPopularHashtags() {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // A response that is not a JsonObject is ignored and the loader stays up; if the
                // object has no "hashTags" key, the loader is hidden and setHashtags is not
                // called.
                if(json is JsonObject) {
                    view?.hideLoader()
                    if(json.has("hashTags")) {
                        // The TypeToken keeps the List<Hashtag> element type, which erasure would
                        // remove, so Gson can build Hashtag objects.
                        val items = JsonUtils.GSON.fromJson<List<Hashtag>>(json.get("hashTags"),
                            object : TypeToken<List<Hashtag>>() {}.type)
                        view?.setHashtags(items)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        SearchRepository.getExploreHashtags().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
        rememberObserver(observer)
    }

    fun getExploreResponse() {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // The same rules hold here, with the "places" key: a response that is not a
                // JsonObject leaves the loader up, and a missing key hides it without calling
                // setPlaces.
                if(json is JsonObject) {
                    view?.hideLoader()
                    if(json.has("places")) {
                        val items = JsonUtils.GSON.fromJson<List<Attachment>>(json.get("places"),
                            object : TypeToken<List<Attachment>>() {}.type)
                        view?.setPlaces(items)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        // explore() may return null; then nothing subscribes, but the observer is still passed to
        // rememberObserver.
        SearchRepository.explore()?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
        rememberObserver(observer)
    }

}
