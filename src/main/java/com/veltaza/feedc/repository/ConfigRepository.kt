/*
 * Fetches the app config, the signed-in user and the current place, and stores each result in
 * shared singletons (ConfigManager, LocationManager) before handing it to the caller's observer.
 * Each call wraps the caller's observer in a local one that first updates that shared state and
 * then forwards success or error, so the caller sees the new state by the time it is notified.
 * Requests run on the io scheduler and callbacks arrive on the Android main thread. When
 * NetworkManager.instance is null, no request is sent and the caller's observer is never called.
 */
package com.veltaza.feedc.repository

import android.content.res.Resources
import android.os.Build
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ConfigRepository : BaseRepository() {

    fun getConfig(forceNewConfig : Boolean, observer: BaseRequestObserver?) {
        val requestMap : HashMap<String, Any?> = HashMap()

        // The version field carries the stored config version, or 0 when forceNewConfig is true;
        // for example, a stored version of 14 is sent as 14 normally and as 0 when forced.
        requestMap["version"] = if (forceNewConfig) 0 else SharedPreferenceManager.configVersion
        requestMap["system"] = "android"
        requestMap["app_version"] = "2.20"
        // Falls back to K.string.kLanguageParameter() when no app language has been stored.
        requestMap["language"] = SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter()
        requestMap["system_version"] = Build.VERSION.SDK_INT
        requestMap["device_id"] = SystemUtils.getDeviceID()
        requestMap["api_version"] = 60
        // Reads the system locale, not the app's. From Android N it takes the first entry of the
        // locale list, and before that the single locale field; either can give null, which is put
        // into the map as is.
        requestMap["device_language"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales[0]?.language
        else Resources.getSystem().configuration.locale?.language

        val requestObserver : BaseRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(jsonResponse : Any) {
                // A success body that is not a JsonObject is dropped: ConfigManager is not updated
                // and the caller's observer gets neither callback.
                if (jsonResponse is JsonObject) {
                    ConfigManager.updateConfig(jsonResponse)
                    observer?.onRequestSuccess(jsonResponse)
                }
            }
            override fun onRequestError(t : Throwable, status : Int?, errorFields : String?) {
                observer?.onRequestError(t, status, errorFields)
            } }

        NetworkManager.instance?.getConfig(requestMap)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(requestObserver)
    }

    fun requestUserInfo(observer: BaseRequestObserver?) {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        val requestObserver : BaseRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(jsonResponse : Any) {
                if (jsonResponse is JsonObject) {
                    // Maps the response's user member into a UserModel and stores it in
                    // ConfigManager before forwarding the whole response to the caller.
                    ConfigManager.updateUserInfo(JsonUtils.GSON.fromJson(jsonResponse["user"].asJsonObject, UserModel::class.java))
                    observer?.onRequestSuccess(jsonResponse)
                }
            }
            override fun onRequestError(t : Throwable, status : Int?, errorFields : String?) {
                observer?.onRequestError(t, status, errorFields)
            } }

        NetworkManager.instance?.getUser(requestMap)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(requestObserver)
    }

    /**
     * Resolves the current place in this order: the place on the stored user model, then a lookup
     * by the current coordinates, then a lookup by IP address. The first option that applies sets
     * LocationManager.currentPlace.
     */
    fun requestCurrentLocation(observer: BaseRequestObserver) {
        val requestObserver : BaseRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(jsonResponse : Any) {
                // The response must hold a data object whose placeId, city, countryCode and
                // country are all primitives; otherwise nothing is stored and the observer is not
                // called.
                if (jsonResponse is JsonObject &&
                    jsonResponse.has("data") &&
                    jsonResponse["data"].isJsonObject &&
                    jsonResponse["data"].asJsonObject.has("placeId") &&
                    jsonResponse["data"].asJsonObject["placeId"].isJsonPrimitive &&
                    jsonResponse["data"].asJsonObject.has("city") &&
                    jsonResponse["data"].asJsonObject["city"].isJsonPrimitive &&
                    jsonResponse["data"].asJsonObject.has("countryCode") &&
                    jsonResponse["data"].asJsonObject["countryCode"].isJsonPrimitive &&
                    jsonResponse["data"].asJsonObject.has("country") &&
                    jsonResponse["data"].asJsonObject["country"].isJsonPrimitive) {
                    val place = Place()
                    place.id = jsonResponse.getAsJsonObject("data")["placeId"].asString
                    place.name = jsonResponse.getAsJsonObject("data")["city"].asString
                    place.countryCode = jsonResponse.getAsJsonObject("data")["countryCode"].asString
                    place.country = jsonResponse.getAsJsonObject("data")["country"].asString

                    // Coordinates are copied only when both latitude and longitude are primitives;
                    // if either one is missing, neither is set on the Place.
                    if (jsonResponse["data"].asJsonObject.has("longitude") &&
                        jsonResponse["data"].asJsonObject["longitude"].isJsonPrimitive &&
                        jsonResponse["data"].asJsonObject.has("latitude") &&
                        jsonResponse["data"].asJsonObject["latitude"].isJsonPrimitive) {
                        place.latitude = jsonResponse["data"].asJsonObject["latitude"].asDouble
                        place.longitude = jsonResponse["data"].asJsonObject["longitude"].asDouble
                    }

                    LocationManager.currentPlace = place

                    observer.onRequestSuccess(jsonResponse)
                }
            }
            override fun onRequestError(t : Throwable, status : Int?, errorFields : String?) {
                observer.onRequestError(t, status, errorFields)
            }
        }

        if (ConfigManager.getUserModel()?.place != null) {
            LocationManager.currentPlace = ConfigManager.getUserModel()?.place
            // No request is made on this path. The observer is called at once and synchronously,
            // with a bare Any() rather than a response body.
            observer.onRequestSuccess(Any())
        } else if (LocationManager.currentCoordinates != null)
            SearchRepository.getPlaceByCoordinates(LocationManager.currentCoordinates!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(requestObserver)
        else
            SearchRepository.getPlaceByIpAddress()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(requestObserver)
    }
}
