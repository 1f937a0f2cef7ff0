/*
 * Sends the user's location choice to the server and chooses the next signup step from the
 * replies. requestCurrentLocation posts device coordinates and gets back a place, which goes to
 * setPlace. setPlace stores the place id, then calls view.navigateNext, which the fragment sends
 * back to getSuggestedPeople. That call ends in the suggested-people screen or in skip. Every
 * request subscribes on the io scheduler, delivers results on the main thread and passes its
 * observer to rememberObserver.
 */
package com.veltaza.feedc.screens.signup.location

import android.content.Context
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LinkLocationPresenter(context: Context, view: LinkLocationView)
    : BasePresenter<LinkLocationView>(context, view) {

    fun requestCurrentLocation() {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        // If LocationManager has no coordinates yet, latitude and longitude go into params as
        // null.
        params["latitude"] = LocationManager.currentCoordinates?.latitude
        params["longitude"] = LocationManager.currentCoordinates?.longitude

        val request = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only a JsonObject reply is handled; a reply without "place" hides the loader and
                // stops there.
                val json =  (json as? JsonObject)
                json?.let {
                    view?.hideLoader()
                    if (it.has("place")) {
                        val place = JsonUtils.gson.fromJson(it["place"], Place::class.java)
                        context?.let {
                            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Selected a city", "Location on Register", hashMapOf(
                                    "How" to "By Use my location"
                            ))
                        }
                        // Starts a second request to store the place; the loader is already hidden
                        // at this point.
                        setPlace(place)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // If getInstance returns null nothing is subscribed, yet the observer is still passed to
        // rememberObserver.
        NetworkManager.getInstance()
                ?.getCurrentPlace(params)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(request)
        rememberObserver(request)
    }

    /**
     * A null place or null id does nothing, with no callback to the view.
     */
    fun setPlace(place: Place?) {
        place?.id?.let {
            val request = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    view?.hideLoader()
                    // The fragment answers navigateNext by calling getSuggestedPeople.
                    view?.navigateNext()
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.hideLoader()
                    view?.showError(error.localizedMessage)
                }
            }

            SettingsRepository.updateUserPlace(it)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(request)
            rememberObserver(request)
        }
    }
    
    /**
     * Asks for suggestions with no interest ids and a null page token, since no interests are
     * chosen at this step.
     */
    fun getSuggestedPeople() {
        view?.showLoader()

        val request = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let {
                    view?.hideLoader()

                    // Missing fields fall back to defaults: no "suggestions" gives an empty list,
                    // no "has_more" gives 0 and no "page_token" gives null. For example,
                    // {"has_more":1} has no suggestions, so the view skips to the main screen.
                    val suggestions = if (it.has("suggestions")) {
                        JsonUtils.gson.fromJson<List<Suggestion>>(it["suggestions"], object : TypeToken<List<Suggestion>>() {}.type)
                    } else emptyList()

                    val hasMore = if (it.has("has_more")) {
                        it["has_more"].asInt
                    } else 0

                    val pageToken = if (it.has("page_token")) {
                        it["page_token"].asString
                    } else null

                    if (suggestions.isNotEmpty()) {
                        // An empty ArrayList stands in for interestIDs, matching the empty list
                        // sent in the request.
                        view?.navigateToSuggestedPeople(ArrayList(), suggestions, pageToken, hasMore)
                    } else view?.skip()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        SearchRepository.getSuggestedPeople(emptyList(), null)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(request)
        rememberObserver(request)
    }
}
