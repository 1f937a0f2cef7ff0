/*
 * Runs the OBS stream screen's two requests through StreamsRepository, each subscribed on the io
 * scheduler and observed on the main thread. createNewStream requests a new stream, keeps its id
 * in streamID and passes title, URL and key to the view, while updateTitle sends the title and
 * reports success. Both show the loader first, hide it in their callbacks, and register their
 * observer with rememberObserver.
 */
package com.veltaza.feedc.screens.settings.obs

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.repository.StreamsRepository
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ObsStreamPresenter(context: Context, view: ObsStreamView) :
        BasePresenter<ObsStreamView>(context, view) {

    /**
     * Stays null until a response carries stream_id; a JSON null there sets it to null, and an
     * absent key leaves it unchanged.
     */
    var streamID: Long? = null

    fun createNewStream() {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only a JsonObject is handled; any other payload skips both hideLoader and
                // prefillFields.
                if (json is JsonObject) {
                    view?.hideLoader()
                    if (json.has("stream_id")) {
                        streamID = json["stream_id"].takeIf { !it.isJsonNull }?.asLong
                    }
                    // Missing keys fall back to an empty string, so prefillFields is given three
                    // strings.
                    val streamUrl = if (json.has("stream_url")) {
                        json["stream_url"].asString
                    } else {
                        ""
                    }
                    val streamKey = if (json.has("stream_key")) {
                        json["stream_key"].asString
                    } else {
                        ""
                    }
                    val title = if (json.has("title")) {
                        json["title"].asString
                    } else {
                        ""
                    }
                    view?.prefillFields(title, streamUrl, streamKey)
                }
            }

            override fun onRequestError(
                    error: Throwable,
                    code: Int?,
                    errorField: String?
            ) {
                view?.hideLoader()
                // localizedMessage may be null and goes to showError unchanged.
                view?.showError(error.localizedMessage)
            }
        }
        StreamsRepository.createNewObsStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Only the title is sent; streamID is not passed to the repository call, and a null title goes
     * through as null.
     */
    fun updateTitle(title: String?) {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                view?.showUpdatedSuccess()
            }

            override fun onRequestError(
                    error: Throwable,
                    code: Int?,
                    errorField: String?
            ) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        StreamsRepository.updateStreamTitle(title)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)
        rememberObserver(observer)
    }

}
