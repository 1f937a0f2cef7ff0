/*
 * Builds the request maps for the event endpoints and returns the matching NetworkManager Single
 * without subscribing to it, so nothing is sent until the caller subscribes. Every map starts from
 * JsonUtils device info plus core API credentials, and then the event fields are added. A null
 * NetworkManager.instance makes these methods return null. Image upload is passed straight to
 * FirebaseStorageManager along with the caller's listener.
 */
package com.veltaza.feedc.repository

import android.net.Uri
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.network.CompletionImageListener
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.FirebaseStorageManager
import io.reactivex.Single

object EventsRepository : BaseRepository() {

    fun uploadEventImage(uri: Uri?, listener: CompletionImageListener) {
        FirebaseStorageManager.uploadEventPhoto(uri, listener)
    }

    fun createNewEvent(placeId : String?,
                       title : CharSequence?,
                       description : CharSequence?,
                       photoUrl : String,
                       secondsTime : Long,
                       ticketURL : CharSequence?) : Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        requestMap["place_id"] = placeId
        requestMap["title"] = title
        requestMap["description"] = description
        requestMap["photo"] = photoUrl
        requestMap["timestamp"] = secondsTime
        // ticket_url is left out of the map entirely when null, while the other nullable fields
        // are put in even when they are null.
        if (ticketURL != null)
            requestMap["ticket_url"] = ticketURL

        return NetworkManager.instance?.createEvent(requestMap)
    }

    /**
     * Sends the same fields as createNewEvent, plus event_id to name the event being changed.
     */
    fun updateEvent(eventID : Long?,
                    placeId : String?,
                    title : CharSequence?,
                    description : CharSequence?,
                    photoUrl : String,
                    secondsTime : Long,
                    ticketURL : CharSequence?) : Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        requestMap["event_id"] = eventID
        requestMap["place_id"] = placeId
        requestMap["title"] = title
        requestMap["description"] = description
        requestMap["photo"] = photoUrl
        requestMap["timestamp"] = secondsTime
        if (ticketURL != null)
            requestMap["ticket_url"] = ticketURL

        return NetworkManager.instance?.updateEvent(requestMap)
    }

    fun getEventList(placeID: String?, pageToken: String?): Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        requestMap["place_id"] = placeID
        // page_token is sent only when the caller passes one; a null pageToken leaves the key out.
        if (pageToken != null)
            requestMap["page_token"] = pageToken

        return NetworkManager.instance?.getEventList(requestMap)
    }

    fun getEvent(id: Long?): Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        requestMap["event_id"] = id

        return NetworkManager.instance?.getEvent(requestMap)
    }

    fun removeEvent(id: Long?): Single<Any>? {
        val requestMap = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        // A null id is still put into the map under event_id, unchanged.
        requestMap["event_id"] = id

        return NetworkManager.instance?.removeEvent(requestMap)
    }

}
