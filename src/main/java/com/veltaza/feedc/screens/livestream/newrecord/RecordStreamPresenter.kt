/*
 * Drives the broadcaster's side of a livestream: it asks StreamsRepository for a new stream, ends
 * it over the socket and on the server, loads a preview of the recording, and can publish that
 * recording as a post. startStream hands the reply to StartStreamObserver, which fills stream and
 * needEndStream. stopStream, disconnectStream, loadStreamPreview and updateStream all read
 * stream's id, so they expect that reply to have arrived first. stopStream clears needEndStream on
 * both outcomes so disconnectStream does not send the end messages and remove request a second
 * time. Each request runs on the io scheduler and delivers its result on the main thread, where
 * the view is updated.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import android.content.Context
import android.text.TextUtils

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.PostUploadingManager
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.repository.StreamsRepository
import com.veltaza.feedc.screens.livestream.halper.SpamProtector
import com.google.gson.JsonObject

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.UUID

class RecordStreamPresenter(context: Context, view: RecordStreamView) : BasePresenter<RecordStreamView>(context, view) {

    /**
     * Set by StartStreamObserver from the create-stream reply and null until then.
     */
    var stream: Stream? = null
    /**
     * Built by loadStreamPreview from the server reply and replaced with a fresh object on each
     * successful load.
     */
    var streamPreview: StreamPreview? = null
    /**
     * True while ending the stream is still owed. stopStream clears it after success or failure so
     * that disconnectStream skips its own end messages and remove request.
     */
    internal var needEndStream = true
    /**
     * Wall-clock milliseconds recorded when StartStreamObserver accepts a stream; 0 before then.
     */
    internal var startStreamTime: Long = 0

    /**
     * Checked by sendMessage before each chat message; a rejected message is dropped, but the
     * input is still cleared.
     */
    private val spamProtector = SpamProtector()

    /**
     * Used as the stream title on creation, update and preview; startStream sends an empty string
     * when it is null.
     */
    var title: String? = null

    /**
     * Shows the loader and requests a new stream with the title, or an empty string if the title
     * is null. StartStreamObserver hides the loader, stores the stream and starts broadcasting.
     */
    fun startStream(hashtags: List<String>) {
        view?.showLoader()
        val observer = StartStreamObserver(this)
        StreamsRepository.requestNewStream(title ?: "", hashtags)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Ends the stream only if stopStream has not already done so. It sends the socket end message,
     * calls streamDisConnect, and asks the server to remove the stream, logging an analytics event
     * on success and ignoring errors.
     */
    fun disconnectStream() {
        if (needEndStream) {
            SocketManager.sendStreamEnd(stream?.id)
            // The id is converted with toLong for streamDisConnect; nothing is disconnected when
            // the stream or its id is null.
            stream?.id?.let { SocketManager.streamDisConnect(it.toLong()) }

            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Finished a livestream", "Live Stream", null) }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {}
            }
            stream?.let {
                StreamsRepository.requestRemoveStream(it)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribe(observer)
            }
        }
    }

    /**
     * Asks the server to remove the stream. On either outcome it stops the view's broadcast, sends
     * the socket end message, disconnects and clears needEndStream. Success goes on to load the
     * recording preview, while failure shows the error and cancels publishing. With a null stream
     * no request is made.
     */
    fun stopStream() {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.stopStream()
                SocketManager.sendStreamEnd(stream?.id)
                stream?.id?.let { SocketManager.streamDisConnect(it.toLong()) }
                needEndStream = false
                // showStoppedStream(false) comes first because loadStreamPreview calls
                // showStoppedStream(true) only once a preview arrives.
                view?.showStoppedStream(false)
                loadStreamPreview()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
                view?.stopStream()
                SocketManager.sendStreamEnd(stream?.id)
                stream?.id?.let { SocketManager.streamDisConnect(it.toLong()) }
                needEndStream = false
                view?.cancelStreamPublishing()
            }
        }
        stream?.let {
            StreamsRepository.requestRemoveStream(it)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            rememberObserver(observer)
        }
    }

    /**
     * Fetches the finished stream's preview and builds streamPreview from the optional id, url and
     * thumbnails fields, copying the presenter's title. The player is then initialised with the
     * url, which stays null if the field is absent. A JsonObject reply without a stream key
     * cancels publishing.
     */
    fun loadStreamPreview() {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    if (json.has("stream")) {
                        val streamJson = json.get("stream").asJsonObject
                        streamPreview = StreamPreview()

                        if (streamJson.has("id")) {
                            streamPreview?.id = streamJson.get("id").asLong
                        }

                        if (streamJson.has("url")) {
                            streamPreview?.streamUrl = streamJson.get("url").asString
                        }

                        // Thumbnails are parsed only when the field is a non-empty array, so an
                        // empty or non-array value leaves thumbnails untouched by this code.
                        if (streamJson.has("thumbnails") && streamJson.get("thumbnails").isJsonArray) {
                            val array = streamJson.get("thumbnails").asJsonArray
                            if (array.size() > 0) {
                                streamPreview?.thumbnails = JsonUtils.GSON.fromJson<List<String>>(array, ThumbnailsTypeToken().type)
                            }
                        }
                        streamPreview?.title = title
                        view?.showStoppedStream(true)
                        view?.initPlayer(streamPreview?.streamUrl)
                        view?.hideLoader()
                    } else {
                        view?.cancelStreamPublishing()
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
                view?.showStoppedStream(false)
            }
        }
        StreamsRepository.getStreamPreview(stream?.id)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Publishes the recording as a video post. It trades the preview url for an upload id, wraps
     * that id in a PostLink with a random attachment id, builds an HTML body from the media link
     * and the hashtags, and hands the post to PostUploadingManager. Without a url it cancels
     * publishing at once.
     */
    fun publish(title: String, stream: StreamPreview, hashtags: List<String>) {
        if (stream.streamUrl != null) {
            view?.showLoader()
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    if (json is JsonObject) {
                        if (json.has("data") && json["data"].isJsonObject) {
                            val body = json.getAsJsonObject("data")
                            if (body.has("upload_id")) {
                                val id = body["upload_id"].asString
                                val postLink = PostLink().apply {
                                    this.linkType = MediaType.VIDEO.value
                                    this.attachmentId = UUID.randomUUID().toString()
                                    this.uploadID = id
                                }
                                val postBody = StringBuilder()
                                postBody.append(PostingRepository.replaceMediaListToHtml(listOf(postLink)))
                                val tagsSeparator = " "
                                // Each tag is HTML-encoded and becomes a hashtag link, and the
                                // links are joined by single spaces with none after the last. For
                                // tags a and b the body ends in <a href="hashtag_a">#a</a> <a
                                // href="hashtag_b">#b</a>.
                                hashtags.forEachIndexed { index, tag ->
                                    val encodedTag = TextUtils.htmlEncode(tag)
                                    postBody.append("<a href=\"hashtag_$encodedTag\">#$encodedTag</a>")
                                    if (index < hashtags.size - 1) {
                                        postBody.append(tagsSeparator)
                                    }
                                }

                                // An empty title falls back to the default livestream title; this
                                // local shadows the parameter.
                                val title = if (title.isNotEmpty()) title else K.string.defaultLivestreamTitle()
                                val postModel = PostingRepository.createPostModel(null,
                                        null, postBody.toString(),
                                        title, arrayListOf(postLink), arrayListOf())
                                PostUploadingManager.uploadPost(postModel, PostingRepository.PostingStatus.CREATE)
                            }
                        }
                    }
                    // Publishing is cancelled after any successful reply, including one without
                    // data or upload_id, and in that case no post is created.
                    view?.cancelStreamPublishing()
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.hideLoader()
                    view?.showError(error.localizedMessage)
                }
            }

            // streamUrl was checked non-null above, and the observer is cast to
            // SingleObserver<Any> before subscribing.
            StreamsRepository.getUploadIdFromCloud9(stream.streamUrl!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer as SingleObserver<Any>)
            rememberObserver(observer)
        } else {
            view?.cancelStreamPublishing()
        }
    }

    /**
     * Sends a non-empty chat message that SpamProtector allows, first adding it to the view with a
     * random tempId so it shows at once. clearInput runs in every case, including null, empty or
     * rejected text.
     */
    fun sendMessage(messageText: String?) {
        messageText?.let { message ->
            if (message.isNotEmpty()) {
                if (spamProtector.canSandMessage(message)) {
                    val tempId = UUID.randomUUID().toString()
                    val messageModel = StreamMessage()
                    messageModel.tempId = tempId
                    messageModel.message = message
                    messageModel.user = ConfigManager.userModel
                    messageModel.streamId = stream?.id
                    // Timestamp is stored in seconds
                    messageModel.timestamp = System.currentTimeMillis() / 1000
                    view?.addMessage(messageModel)
                    // The local copy has already been added even when there is no stream id, and
                    // in that case nothing goes to the socket.
                    stream?.id?.toLong()?.let {
                        SocketManager?.sendStreamMessage(message, stream?.id, tempId)
                    }
                }
            }
        }
        view?.clearInput()
    }

    /**
     * Sends the current title and the hashtags for the existing stream and does nothing when no
     * stream id is known. Only errors reach the view, and unlike in startStream the title may be
     * passed as null here.
     */
    fun updateStream(hashtags: List<String>) {
        if (stream?.id != null) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.showError(error.localizedMessage)
                }

                override fun onRequestSuccess(json: Any) {

                }
            }
            StreamsRepository.updateStreamTitle(title, stream?.id, hashtags)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            rememberObserver(observer)
        }
    }
}
