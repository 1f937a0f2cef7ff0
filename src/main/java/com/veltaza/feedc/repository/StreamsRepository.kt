/*
 * Builds stream requests for the core API, plus one webhook-style request to the posts service.
 * Most methods start from device info merged with core API credentials and add stream fields. They
 * then return the Single, or nullable Single, from the NetworkManager singleton without
 * subscribing, so callers choose the schedulers. Location is read from LocationManager at call
 * time and is included only when coordinates exist.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.FileUtils

import io.reactivex.Single

object StreamsRepository : BaseRepository() {

    /**
     * place_id and feed_type are added only when non-null, and the feed type goes out as its
     * lowercased enum name.
     */
    fun requestStreams(placeID: String?, feedType: FeedType? = null): Single<Any>? {
        val body = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        placeID?.let { body["place_id"] = it }
        feedType?.let { body["feed_type"] = it.name.toLowerCase() }
        return NetworkManager.getInstance()?.getStreams(body)
    }


    fun createNewObsStream(): Single<Any> {
        val body = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        // The fixed "obs" type selects this kind of stream, and coordinates are attached only if
        // LocationManager has a current fix.
        body["type"] = "obs"
        LocationManager.currentCoordinates?.let { body["latitude"] = it.latitude }
        LocationManager.currentCoordinates?.let { body["longitude"] = it.longitude }
        return NetworkManager.getInstance().newStream(body)
    }

    /**
     * A null title is sent as an empty string and stream_id is left out when null. Hashtags are
     * always sent, as an empty list by default.
     */
    fun updateStreamTitle(title: String?, streamID: Long? = null, hashtags: List<String> = emptyList()): Single<Any> =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).run {
                put("title", title.orEmpty())
                streamID?.let { put("stream_id", streamID) }
                put("hashtags", hashtags)
                LocationManager.currentCoordinates?.let { put("latitude", it.latitude) }
                LocationManager.currentCoordinates?.let { put("longitude", it.longitude) }
                NetworkManager.getInstance().updateStream(this)
            }

    fun getStream(streamID: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                // stream_id is put without a null check, here and in the other single-id requests
                // below.
                put("stream_id", streamID)
            }.let { NetworkManager.getInstance()?.getStream(it) }

    fun getStreamMessages(streamID: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("stream_id", streamID)
            }.let { NetworkManager.getInstance()?.getStreamMessages(it) }

    fun requestNewStream(title: String, hashtags: List<String>) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("title", title)
                put("hashtags", hashtags)
                val latitude = LocationManager.currentCoordinates?.latitude
                val longitude = LocationManager.currentCoordinates?.longitude
                // Both coordinates are read once and sent together or not at all, so this body
                // never carries latitude without longitude.
                if (latitude != null && longitude != null) {
                    put("latitude", latitude)
                    put("longitude", longitude)
                }
            }.let { NetworkManager.getInstance()?.newStream(it) }

    fun requestRemoveStream(stream: Stream) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("stream_id", stream.id)
            }.let { NetworkManager.getInstance()?.removeStream(it) }

    fun getStreamPreview(id: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("stream_id", id)
            }.let { NetworkManager.getInstance()?.getStreamPreview(it) }

    fun getUploadIdFromCloud9(url: String): Single<Any> {
        // Point to the .mp4 file instead of an .m3u8 playlist
        val urlToSend = StringBuilder(url).apply {
            // For example "v/clip.m3u8" becomes "v/clip.mp4", while any other extension leaves the
            // URL unchanged.
            if (FileUtils.getFileExtensionFromUrl(url) == ".m3u8") {
                clear()
                append(url.removeSuffix(".m3u8"))
                append(".mp4")
            }
        }
        // Unlike the other requests here, this body carries no device info or core credentials. It
        // names a fixed webhook action together with the converted download URL.
        val rawBody = hashMapOf<String, Any?>(
                "message_type" to "webhook",
                "provider" to "cloud9",
                "service" to "core-api",
                "action" to "download-user-stream",
                "state" to "ready",
                "download_url" to urlToSend.toString()
        )
        return PostsNetworkManager.getInstance().getStreamUploadIdFromCloud9(rawBody)
    }

}
