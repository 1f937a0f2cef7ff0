/*
 * Handles the server reply to the new-stream request made by RecordStreamPresenter.startStream. It
 * parses the reply into a Stream, takes the id from stream_id and stores the stream on the
 * presenter. Only when both a url and an id exist does it reset the end flag and start time,
 * attach socket listeners, start broadcasting in the view with zeroed counters, and send two
 * analytics events.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamStatus
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonObject

class StartStreamObserver(internal val presenter: RecordStreamPresenter) : BaseRequestObserver() {
    override fun onRequestSuccess(json: Any) {
        if (json is JsonObject) {
            presenter.view?.hideLoader()
            val stream = JsonUtils.GSON.fromJson<Stream>(json, StreamTypeToken().type)
            // The id is read from stream_id, overriding whatever Gson mapped; a missing or
            // JSON-null value gives a null id.
            stream.id = json["stream_id"]?.takeIf { !it.isJsonNull }?.asLong
            presenter.stream = stream
            if (stream.streamUrl != null && stream.id != null) {
                presenter.needEndStream = true
                presenter.startStreamTime = System.currentTimeMillis()
                val listener = StreamMessageListener(stream, this, json)
                // stream_message events go to StreamMessageListener, and connect events go to
                // ConnectListener, which passes the id to streamConnect.
                SocketManager.connect()?.on("stream_message", listener)?.on("connect", ConnectListener(stream))
                presenter.view?.startStream(stream.streamUrl!!)
                val status = StreamStatus()
                status.likesCount = 0
                status.streamId = stream.id
                status.viewsCount = 0

                presenter.view?.updateStreamStatus(status)
                presenter.context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Started a livestream", "Live Stream", null) }
                NewAnalyticsManager.sendLivestreamStarted(presenter.title ?: "")
            }
        }
    }

    override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
        presenter.view?.hideLoader()
        presenter.view?.showError(error.localizedMessage)
    }
}
