/*
 * Wraps the REST and socket calls a broadcaster needs to start, watch, preview and end a live
 * stream. Each REST request starts from a parameter map of device info plus core API credentials
 * and returns NetworkManager's Single, or null when no NetworkManager instance exists. Socket
 * methods register listeners that parse incoming JSON into models and push them into
 * BehaviorSubjects, so late subscribers still get the latest value. connectSocket opens the
 * connection and joins the stream once it connects.
 */
package com.veltaza.feedc.screens.livestream.record

import android.content.Context

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamStatus
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

class StartStreamInteractor(private val context: Context) : BaseRepository() {

    fun requestNewStream(title: String): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        parameters["title"] = title

        // Coordinates are sent only when both latitude and longitude are non-null; otherwise the
        // request carries just the title plus device and credential fields.
        LocationManager.currentCoordinates?.apply {
            // Copying into locals lets the null check smart-cast them to non-null values.
            val latitude = latitude
            val longitude = longitude
            if (null != latitude && null != longitude) {
                parameters["latitude"] = latitude
                parameters["longitude"] = longitude
            }
        }

        return NetworkManager.instance?.newStream(parameters)
    }

    fun requestRemoveStream(stream: Stream): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        parameters["stream_id"] = stream.id

        return NetworkManager.instance?.removeStream(parameters)
    }

    fun connectSocketStreamStatus(): BehaviorSubject<StreamStatus>{
        val subject = BehaviorSubject.create<StreamStatus>()
        // With no socket the subject is still returned but never emits; each call adds another
        // listener, so repeated calls feed every subject created.
        SocketManager.getSocket()?.on("stream_stats", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                for (data in args) {
                    // Every argument must be a JSONObject; it is turned back into text so Gson can
                    // map it onto the model.
                    val parsingData = JsonUtils.GSON.fromJson((data as JSONObject).toString(),
                        StreamStatus::class.java)
                    subject.onNext(parsingData)
                }
            }
        })
        return subject
    }

    fun connectSocketStreamMessage(): BehaviorSubject<StreamMessage>{
        val subject = BehaviorSubject.create<StreamMessage>()
        SocketManager.getSocket()?.on("stream_message", object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                for (data in args) {
                    val parsingData = JsonUtils.GSON.fromJson((data as JSONObject).toString(),
                        StreamMessage::class.java)
                    subject.onNext(parsingData)
                }
            }
        })
        return subject
    }

    fun connectSocket(streamId: Long): BehaviorSubject<Long>{
        val subject = BehaviorSubject.create<Long>()

        // On every connect event the subject first emits streamId, then SocketManager is asked to
        // join that stream.
        SocketManager.connect()?.on(Socket.EVENT_CONNECT, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                subject.onNext(streamId)
                SocketManager.streamConnect(streamId)
            }
        })
        return subject
    }

    fun disconnectSocket(streamId: Long?){
        // A null id sends nothing; otherwise the payload is a JSON string such as
        // {"stream_id":42}.
        streamId?.run {
            SocketManager.getSocket()?.emit("stream_disconnect", JsonObject().apply {
                addProperty("stream_id", this@run)
            }.toString())
        }
    }

    fun streamEndSocket(streamId: Long?){
        streamId?.run {
            SocketManager.getSocket()?.emit("stream_end", JsonObject().apply {
                addProperty("stream_id", this@run)
            }.toString())
        }
    }

    fun getStreamPreview(id: Long?): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        // A null id is still placed in the map under stream_id.
        parameters["stream_id"] = id

        return NetworkManager.instance?.getStreamPreview(parameters)
    }
}
