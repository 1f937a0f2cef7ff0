/*
 * Runs a live-stream recording screen. It asks the server for a new stream, opens a socket for
 * that stream's id, and passes socket status updates and chat messages to the view on the main
 * thread. Only startStream sets stream, its id and the reconnect subject, so the other calls
 * depend on it having succeeded first. stopStream removes the stream on the server, closes the
 * socket and then fetches a preview for publishing. disconnectStream does the same teardown
 * without the preview, but only while stopStream has not yet cleared needEndStream. Every request
 * runs on the io scheduler and reports its result on the main thread.
 */
package com.veltaza.feedc.screens.livestream.record

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.models.StreamStatus
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class StartStreamPresenter(context: Context, view: StartStreamView) : BasePresenter<StartStreamView>(context, view) {

    companion object {
        private val MINIMAL_STREAM_LENGTH = 30 * 1000 //ms
    }

    /**
     * Set by startStream and copied into the preview that getStreamPreview builds.
     */
    private var title: String? = null

    val interactor = StartStreamInteractor(context!!)

    var streamMessageObserver: DisposableObserver<StreamMessage>? = null
    var streamStatusObserver: DisposableObserver<StreamStatus>? = null

    var subjectSocketStreamStatus: BehaviorSubject<StreamStatus>? = null
    var subjectStreamMessage: BehaviorSubject<StreamMessage>? = null

    /**
     * Returned by interactor.connectSocket for the current stream id, and read only by
     * registerReconnect.
     */
    private var reconnectingSubject: BehaviorSubject<Long>? = null
    private var stream: Stream? = null

    /**
     * Cleared by both outcomes of stopStream, so a later disconnectStream skips the socket calls
     * and the second remove request.
     */
    private var needEndStream = true
    private var startStreamTime: Long = 0

    /**
     * The first emission of the reconnect signal, which may be the value a BehaviorSubject replays
     * on subscribe, opens the status and message connections through the interactor.
     */
    private fun registerReconnect() {
        // The lambda below captures this local, so each registerReconnect call, one per successful
        // startStream, starts with its own flag.
        var registrationReconnect = true
        reconnectingSubject?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            // The first emission's socket listeners stay on the socket, so a later one adds none.
            if (!registrationReconnect) return@subscribe
            registrationReconnect = false

            subjectSocketStreamStatus = interactor.connectSocketStreamStatus()
            streamStatusObserver = object : DisposableObserver<StreamStatus>() {
                override fun onNext(streamStatus: StreamStatus) {
                    view?.updateStreamStatus(streamStatus)
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            }
            // observeOn moves status updates, including a value the subject replays on subscribe,
            // onto the main thread before the view sees them.
            subjectSocketStreamStatus?.observeOn(AndroidSchedulers.mainThread())?.subscribe(streamStatusObserver!!)

            subjectStreamMessage = interactor.connectSocketStreamMessage()
            streamMessageObserver = object : DisposableObserver<StreamMessage>() {

                override fun onNext(message: StreamMessage) {
                    view?.addMessage(message)
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            }
            subjectStreamMessage?.observeOn(AndroidSchedulers.mainThread())?.subscribe(streamMessageObserver!!)

            rememberObserver(streamStatusObserver!!)
            rememberObserver(streamMessageObserver!!)
        }
    }

    fun startStream(title: String) {
        view?.showLoader()
        this.title = title

        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    view?.hideLoader()

                    // Gson maps the whole response object onto Stream.
                    val stream = JsonUtils.GSON.fromJson<Stream>(json, object : TypeToken<Stream>() {

                    }.type)
                    // The id always comes from "stream_id" and overwrites whatever Gson mapped. A
                    // response without that key, or with it null, leaves the id null.
                    val id = json.get("stream_id")?.takeIf { !it.isJsonNull }?.asLong
                    stream.id = id
                    this@StartStreamPresenter.stream = stream

                    // If the url or the id is missing, nothing starts and the loader is already
                    // hidden, so the screen stays idle with no error shown.
                    if (stream.streamUrl != null && stream.id != null) {
                        needEndStream = true

                        startStreamTime = System.currentTimeMillis()
                        // This must run before registerReconnect, which subscribes to this
                        // subject; if it were null, the ?. chain would skip the subscription and
                        // no status or messages would arrive.
                        reconnectingSubject = interactor.connectSocket(stream.id!!)
                        registerReconnect()
                        view?.startStream(stream.streamUrl!!)

                        context?.let {
                            AnalyticsManager.getInstance(it)
                                    ?.sendGeneralEvent("Started a livestream",
                                            "Live Stream", null)
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // subscribeOn makes the request run on io whatever its position in the chain. If
        // requestNewStream returns null, nothing subscribes and the loader shown above stays up.
        interactor.requestNewStream(title)?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())?.subscribe(o)

        rememberObserver(o)
    }

    /**
     * Teardown for leaving the screen mid-stream: it signals end and disconnect on the socket,
     * then asks the server to remove the stream. Request errors are ignored, and success only
     * sends an analytics event.
     */
    fun disconnectStream() {
        if (needEndStream) {

            interactor.streamEndSocket(stream?.id)
            interactor.disconnectSocket(stream?.id)

            val o = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    context?.let {
                        AnalyticsManager.getInstance(it)
                                ?.sendGeneralEvent("Finished a livestream",
                                        "Live Stream", null)
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                }
            }

            // With no stream, only the two socket calls above run, each with a null id.
            stream?.let {
                interactor.requestRemoveStream(it)?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())?.subscribe(o)
            }
        }
    }

    /**
     * On success the stopped state allows publishing and control moves on to getStreamPreview,
     * which hides the loader only on its error path. On error the stopped state disallows
     * publishing and publishing is cancelled. Either way the socket is ended and needEndStream is
     * cleared.
     */
    fun stopStream() {
        view?.showLoader()

        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.showStoppedStream(true)
                view?.stopStream()

                interactor.streamEndSocket(stream?.id)
                interactor.disconnectSocket(stream?.id)
                needEndStream = false

                getStreamPreview()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
                view?.showStoppedStream(false)
                view?.stopStream()

                interactor.streamEndSocket(stream?.id)
                interactor.disconnectSocket(stream?.id)
                needEndStream = false
                view?.cancelStreamPublishing()
            }
        }

        // With no stream, no request is made and the loader shown above stays visible.
        stream?.let {
            interactor.requestRemoveStream(it)?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(o)

            rememberObserver(o)
        }
    }

    /**
     * Builds a StreamPreview from the response's "stream" object, where id, url and thumbnails are
     * each optional. For example, {"stream":{"id":7,"url":"u","thumbnails":[]}} gives id 7 and url
     * "u", and leaves thumbnails unset because the array is empty. A response that is not a JSON
     * object does nothing.
     */
    fun getStreamPreview() {
        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    if (json.has("stream")) {
                        val streamObject = json.get("stream").asJsonObject
                        val streamPreview = StreamPreview()
                        if (streamObject.has("id")) {
                            streamPreview.id = streamObject.get("id").asLong
                        }

                        if (streamObject.has("url")) {
                            streamPreview.streamUrl = streamObject.get("url").asString
                        }

                        if (streamObject.has("thumbnails") && streamObject.get("thumbnails").isJsonArray) {
                            if (streamObject.get("thumbnails").asJsonArray.size() > 0) {
                                streamPreview.thumbnails = JsonUtils.GSON.fromJson<List<String>>(
                                        streamObject.get("thumbnails").asJsonArray, object : TypeToken<List<String>>() {}.type)
                            }
                        }
                        streamPreview.title = title
                        view?.startPostingStream(streamPreview)
                    } else {
                        // A response without "stream" cancels publishing but leaves the loader
                        // shown.
                        view?.cancelStreamPublishing()
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
                view?.cancelStreamPublishing()
            }
        }

        // Uses the id of the stream that startStream stored, which is null if none was started.
        interactor.getStreamPreview(stream?.id)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(o)

        rememberObserver(o)
    }
}
