/*
 * Backs the sign-up location search screen: search sends the typed text through SearchRepository,
 * and getRecomentation asks NetworkManager for country info built from device data and core
 * credentials. Both requests observe on the Android main thread and subscribe on the io scheduler.
 * Each response is parsed with Gson and passed to setResults, which decides whether the view shows
 * the search error before handing over the list. A search response is dropped unless its echoed
 * "text" equals the query that its observer was created for.
 */
package com.veltaza.feedc.screens.signup.search

import android.content.Context
import android.text.TextUtils
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Country
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.models.SearchSection
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RegisterSearchLocationPresenter constructor(context: Context, searchLocationView: RegisterSearchLocationView) : BasePresenter<RegisterSearchLocationView>(context, searchLocationView) {

    private val interactor: SearchRepository = SearchRepository

    /**
     * The error shows only for an empty, non-null list with non-empty text. For example, ([],
     * "par") shows it, while ([], null) from getRecomentation or a null list hides it, because
     * null?.size == 0 is false. A null list reaches the view as an empty list.
     */
    fun setResults( text: String?, results: List<SearchResult>?) {
        if (results?.size == 0 && !TextUtils.isEmpty(text)) {
            view?.showSearchError()
        } else {
            view?.hideSearchError()
        }
        view?.setResults(results ?: arrayListOf())
    }

    fun search(text: String?) {
        val observer: BaseRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(response: Any) {
                view?.hideLoader()
                var jsonObject: JsonObject? = null
                if (response is JsonObject) {
                    jsonObject = response
                }
                // Both keys must be present; a response that lacks either, or is not a JsonObject,
                // hides the loader and leaves the list unchanged.
                if (jsonObject != null && jsonObject.has("text") && jsonObject.has("results")) {
                    val sentTextValue = jsonObject.get("text").asString
                    // Only apply results that belong to the query that was sent
                    if (sentTextValue == text) {

                        val sections = JsonUtils.GSON.fromJson<List<SearchSection>>(jsonObject.get("results"), object : TypeToken<List<SearchSection>>() {

                        }.type)
                        // Only the first section whose type is "places" is used; if none matches,
                        // null is passed, so the view gets an empty list with the error hidden.
                        setResults(text, sections?.firstOrNull { it.type == "places" }?.results )
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        onClear()
        view?.showLoader()
        // If the repository returns a null Observable, the whole chain is skipped and no request
        // is sent; a null text is sent as an empty string.
        interactor.search(text ?: "", true)?.run {
            observeOn(AndroidSchedulers.mainThread())
        }?.run {
            subscribeOn(Schedulers.io())
        }?.run {
            subscribe(observer)
        }
        rememberObserver(observer)
    }


    fun getRecomentation(){
        val deviceInfo : HashMap<String,Any?>  = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        val observer: BaseRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(response: Any) {
                var jsonObject: JsonObject? = null
                if (response is JsonObject) {
                    jsonObject = response
                }
                if (jsonObject != null) {
                    view?.hideLoader()
                    var country : Country? = null
                    if ( jsonObject.has("country")  ){
                        country = JsonUtils.GSON.fromJson(jsonObject.get("country"), Country::class.java)
                    }
                    if (  jsonObject.has("places")){
                        // Passing null as text means an empty places list never shows the search
                        // error; the loader is hidden only when the response is a JsonObject.
                        val places : List<SearchResult>? = JsonUtils.GSON.fromJson(jsonObject.get("places"), object : TypeToken<List<SearchResult>>() {}.type)
                        setResults( null, places)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        NetworkManager.getInstance()?.getCountryInfo(deviceInfo)?.run {
            observeOn(AndroidSchedulers.mainThread())
        }?.run {
            subscribeOn(Schedulers.io())
        }?.run {
            subscribe(observer)
        }
        rememberObserver(observer)
    }
}
