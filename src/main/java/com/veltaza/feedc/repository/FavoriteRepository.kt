/*
 * Builds request maps for the favourite and category endpoints and returns the NetworkManager
 * Single unsubscribed, or null when NetworkManager.instance is null. Each map starts from
 * JsonUtils device info plus core API credentials.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.models.Category
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonArray
import io.reactivex.Single
import java.util.ArrayList

object FavoriteRepository : BaseRepository() {

    fun changeFavoriteState(makeFavorite: Boolean, followType: String?, followID: String?): Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        requestMap["type"] = followType
        requestMap["value"] = followID

        // The same type/value map goes to either the add or the remove endpoint, and only
        // makeFavorite decides which.
        return if (makeFavorite)
            NetworkManager.instance?.addFavourite(requestMap)
        else
            NetworkManager.instance?.removeFavourite(requestMap)
    }

    fun getCategories(placeID: String?): Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        if (placeID != null)
            requestMap["place_id"] = placeID

        return NetworkManager.instance?.getCategories(requestMap)
    }

    fun saveFavoritesCategories(selectedCategories: ArrayList<Category>): Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        requestMap["type"] = "category"

        // Only each category's id is sent, as a JSON array under values; an empty list sends an
        // empty array.
        val categoriesJsonArray = JsonArray()
        for (category in selectedCategories) {
            categoriesJsonArray.add(category.id)
        }
        requestMap["values"] = categoriesJsonArray

        return NetworkManager.instance?.setFavourites(requestMap)
    }
}
