/*
 * Builds a location search request from device info, API credentials, the current coordinates and
 * optional text and type, sends it through NetworkManager on an IO thread and handles the reply on
 * the main thread. Each reply with places is parsed into one of two lists kept on this object:
 * near-me results when no text was sent, text results otherwise. The presenter is then told to
 * show them. The presenter also reads and rewrites both lists directly, so they are state shared
 * between the two classes.
 */
package com.veltaza.feedc.screens.search.locations

import android.text.TextUtils
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchLocationInteractor(private var presenter: SearchLocationPresenter?) : BaseRepository() {
    var sarchResults: MutableList<Attachment>? = ArrayList()
    var nearMeResults: MutableList<Attachment>? = ArrayList()

    fun getLocations(text: String?, type: String?) {
        // text = null if search for near me
        // text not null if search for text
        if (presenter?.context == null) {
            return
        }
        var wrapper = JsonUtils.appendDeviceInfo()
        wrapper = JsonUtils.appendCoreApiCredentials(wrapper)

        // Missing coordinates are sent as 0, so a search without a location fix still goes out.
        wrapper.put("latitude", LocationManager.currentCoordinates?.latitude ?: 0)
        wrapper.put("longitude", LocationManager.currentCoordinates?.longitude ?: 0)
        if (text != null) {
            wrapper.put("text", text)
        }
        if (type != null)
            wrapper.put("type", type)

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject) ?: return
                if (!json.has("places")) {
                    return
                }
                // A null or empty text means this was a near-me request, since TextUtils.isEmpty
                // treats both alike.
                if (TextUtils.isEmpty(text)) {
                    nearMeResults =
                        JsonUtils.GSON.fromJson(
                            json.get("places").asJsonArray,
                            object : TypeToken<List<Attachment>>() {}.type
                        )
                    presenter?.showNearestLocations()
                } else if (json.has("text")) {
                    // ignore responses for an outdated search text
                    if (json.get("text").asString != text) {
                        return
                    }
                    // Reached only when the reply echoes the same text this request sent; a text
                    // reply without a text field is dropped.
                    sarchResults = JsonUtils.GSON.fromJson(
                        json.get("places").asJsonArray,
                        object : TypeToken<List<Attachment>>() {}.type
                    )
                    presenter?.showResults()

                }


            }

            override fun onRequestError(error: Throwable, reponseStatus: Int?, errorField: String?) {
                presenter?.showError(error.localizedMessage)

            }
        }
        NetworkManager.getInstance()?.searchLocations(wrapper)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
        presenter?.rememberObserver(observer)
    }
}
