/*
 * Builds request maps for place lookup, search, recent-search, explore and suggestion calls and
 * hands them to the network managers, returning their Single results as they come. Most methods
 * start from a map made by appending device info and core API credentials and add only the keys
 * whose inputs are present before passing it to NetworkManager. The place-by-IP,
 * place-by-coordinates, hashtag, post and popular-hashtag calls go to PostsNetworkManager instead,
 * and some of them read the current location from LocationManager. The object declares no fields
 * of its own, so its methods can be called in any order.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.models.Coordinates
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonArray
import io.reactivex.Single

object SearchRepository: BaseRepository() {
    fun getPlaceByIpAddress(): Single<Any> {
        val request = HashMap<String, Any?>()
        request["IpAddress"] = ""

        return PostsNetworkManager.getInstance().getPlaceByIpAddress(request)
    }

    /**
     * Only latitude and longitude are sent, in a plain map without the device info or credentials
     * used by the NetworkManager calls below.
     */
    fun getPlaceByCoordinates(coordinates: Coordinates): Single<Any> {
        val request = HashMap<String, Any?>()
        request["Latitude"] = coordinates.latitude
        request["Longitude"] = coordinates.longitude

        return PostsNetworkManager.getInstance().getPlaceCoordinates(request)
    }

    /**
     * The result is null when NetworkManager.getInstance() yields null, because of the safe call.
     */
    fun getPlaceById(placeId: String): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["place_id"] = placeId

        return NetworkManager.getInstance()?.getCurrentPlace(request)
    }

    /**
     * The page size is fixed at 10. If there are no current coordinates, both latitude and
     * longitude are passed as null.
     */
    fun searchHashtags(searchText: String, pageIndex: Int) =
        PostsNetworkManager.getInstance().searchHashtags(searchText, pageIndex,
            10, LocationManager.getCurrentCoordinates()?.latitude,
            LocationManager.getCurrentCoordinates()?.longitude)

    fun searchPosts(searchText: String, pageIndex: Int) =
        PostsNetworkManager.getInstance().searchPosts(searchText, pageIndex, 10)

    /**
     * With a null pageToken the page_token key is left out, which asks for the first page.
     */
    fun recentSearch(pageToken: String?): Single<Any> {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["type"] = "recent"
        pageToken?.let { request["page_token"] = it }

        return NetworkManager.getInstance().getSearchList(request)
    }

    /**
     * Both arguments are optional, and each key is added only when its argument is non-null. With
     * neither given, the request carries only device info and credentials.
     */
    fun removeRecents(value: Any? = null, type: String? = null): Single<Any> {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())

        type?.let { request["type"] = it }
        if (value != null) { request["value"] = value }

        return NetworkManager.getInstance().removeRecentSearch(request)
    }

    fun getSearchList(text: String, type: String, pageToken: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["text"] = text
        // An empty type string leaves the type key out rather than sending an empty value.
        if (type.isNotEmpty()) request["type"] = type
        pageToken?.let { request["page_token"] = it }

        return NetworkManager.getInstance()?.getSearchList(request)
    }

    fun search(searchText: String, onlyCities: Boolean = false): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["text"] = searchText
        // The flag is sent as 1 only when true; false omits the key entirely.
        if (onlyCities) request["only_cities"] = 1

        return NetworkManager.getInstance()?.search(request)
    }

    fun explore(): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())

        return NetworkManager.getInstance()?.explore(request)
    }

    /**
     * The country code comes from the current place and is null when no place is known.
     */
    fun getExploreHashtags(): Single<Any> =
        PostsNetworkManager.getInstance().getPopularHashtags(LocationManager.getCurrentPlace()?.countryCode)

    fun getSuggestedPeople(interests: List<String>, pageToken: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        if (pageToken != null) request["page_token"] = pageToken
        // Interests are wrapped in a JSON array. For example, ["music", "art"] becomes a
        // two-element array. An empty list omits the key.
        if (interests.isNotEmpty()) {
            val arr = JsonArray()
            interests.forEach { arr.add(it) }
            request["interests"] = arr
        }

        return NetworkManager.getInstance()?.getSuggestions(request)
    }

    fun addToRecentSearch(id: Any?, type: String): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        request["type"] = type
        // The value is stored even when id is null, so the key is always present.
        request["value"] = id

        return NetworkManager.getInstance()?.addToRecentSearch(request)
    }
}
