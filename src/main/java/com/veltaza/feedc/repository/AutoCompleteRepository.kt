/*
 * Builds credentialed autocomplete queries from the text typed so far and returns NetworkManager's
 * Single for the caller to subscribe to; hashtag lookups add type hashtags and use a separate
 * endpoint from mentions.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils

import io.reactivex.Single

object AutoCompleteRepository : BaseRepository() {

    fun getHashtags(constraint: String): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params.put("text", constraint)
        params.put("type", "hashtags")

        return NetworkManager.getInstance()?.getHashtagAutoComplete(params)
    }

    fun getMentions(constraint: String): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params.put("text", constraint)
        return NetworkManager.getInstance()?.getAutoComplete(params)
    }
}
