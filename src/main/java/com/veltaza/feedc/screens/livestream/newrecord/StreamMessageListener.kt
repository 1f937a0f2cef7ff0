/*
 * Receives stream_message socket events and, on the main thread, parses each argument as a
 * StreamMessage. It adds a message to the broadcaster's view only when its stream id equals this
 * stream's id.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import android.os.Handler
import android.os.Looper

import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.network.parser.JsonUtils

import io.socket.emitter.Emitter

import org.json.JSONObject

class StreamMessageListener(private val stream: Stream?, private val observer: StartStreamObserver, private val json: Any) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        Handler(Looper.getMainLooper()).post {
            args.forEach {
                // Every argument must be a JSONObject, because this cast throws otherwise.
                it as JSONObject
                val streamMessage = JsonUtils.GSON.fromJson<StreamMessage>(it.toString(), StreamMessage::class.java)
                if (streamMessage.streamId == stream?.id) {
                    observer.presenter.view?.addMessage(streamMessage)
                }
            }
        }
    }
}
