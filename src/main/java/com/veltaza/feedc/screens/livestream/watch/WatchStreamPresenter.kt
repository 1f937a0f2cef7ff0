/*
 * Runs a live-stream watch screen: it loads a stream by id, pushes its data to the view, and
 * listens on the socket for chat messages and end or continue signals. The usual path is
 * getStream, then init, which stores the stream and registers the socket handlers, then
 * getStreamMessages for the chat history. Votes, sent messages and follow or block actions change
 * the shared stream object and the view at once, then reach the server through the socket or a
 * repository. onDestroy leaves the stream's socket room.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.BlockUserEvent
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.StreamsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.livestream.halper.SpamProtector
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.UUID

class WatchStreamPresenter(context: Context, view: WatchStreamView) : BasePresenter<WatchStreamView>(context, view) {

    /**
     * The single stream instance that the view also receives; vote, removeVote and
     * updateStreamStats change its counters in place.
     */
    var stream: Stream? = null
    var streamURL: String? = null
    private val spamProtector: SpamProtector = SpamProtector()
    /**
     * Starts from isEnded == 1 in init, then the stream_end and stream_continue socket events
     * switch it; this class never reads it.
     */
    var isStreamEnd = false
    /**
     * setStreamInfo runs before initPlayer. When called from getStream, this.stream and the
     * argument are the same object, so updateStreamStats only turns null counters into 0 and
     * refreshes the view.
     */
    fun init(stream: Stream?) {
        this.stream = stream
        streamURL = stream?.streamUrl
        view?.setStreamInfo(stream)
        view?.initPlayer()
        val user = stream?.user
        isStreamEnd = stream?.isEnded == 1
        if (user != null) {
            view?.showUser(user)
        }
        updateStreamStats(stream)
        // The chained on calls register each handler only when connect() returns a socket. On
        // "connect" the presenter joins the room for the stream id. Each handler posts to the main
        // looper because it touches the view and presenter state.
        SocketManager.connect()?.on("connect") { stream?.id?.let { SocketManager.streamConnect(it) } }
            ?.on("stream_message") { args: Array<out Any> ->
                Handler(Looper.getMainLooper()).post {
                    for (obj in args) {
                        val messageJson = obj as JSONObject
                        val streamMessage = JsonUtils.GSON.fromJson(messageJson.toString(),
                            StreamMessage::class.java)
                        val streamId = streamMessage.streamId
                        // Messages whose streamId differs from the current stream are dropped.
                        if (streamId == stream?.id) {
                            addNewMessage(streamMessage)
                        }
                    }
                }
            }?.on("stream_end") { args: Array<out Any> ->
                Handler(Looper.getMainLooper()).post {
                    for (obj in args) {
                        val eventJson = obj as JSONObject
                        // The id is accepted only when the JSON holds an Int. It is widened to
                        // Long to compare with stream.id, so {"stream_id": 42} matches a stream
                        // whose id is 42L.
                        if (eventJson.has("stream_id") && eventJson["stream_id"] is Int) {
                            val streamId = (eventJson["stream_id"] as Int).toLong()
                            if (streamId == stream?.id) {
                                isStreamEnd = true
                            }
                        }
                    }
                }
            }?.on("stream_continue") { args: Array<out Any> ->
            Handler(Looper.getMainLooper()).post {
                for (obj in args) {
                    val eventJson = obj as JSONObject
                    // Same Int check as stream_end. A matching id clears the end flag, so a stream
                    // that pauses and resumes can flip the flag more than once.
                    if (eventJson.has("stream_id") && eventJson["stream_id"] is Int) {
                        val streamId = (eventJson["stream_id"] as Int).toLong()
                        if (streamId == stream?.id) {
                            isStreamEnd = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Null counters in the argument become 0 before they are stored and shown.
     */
    fun updateStreamStats(stream: Stream?) {
        this.stream?.viewsCount = stream?.viewsCount ?: 0
        this.stream?.likesCount = stream?.likesCount ?: 0
        this.stream?.dislikesCount = stream?.dislikesCount ?: 0
        this.stream?.votes = stream?.votes ?: 0
        view?.setViewsCount(stream?.viewsCount?.toInt() ?: 0)
        view?.updateVotesCount(this.stream)
    }

    /**
     * Undoes a vote locally. It decrements votes and whichever counter wasLiked names, and clears
     * both flags. The socket always gets "unlike", even when a dislike is removed. Percentages are
     * not recomputed here.
     */
    fun removeVote(wasLiked: Boolean) {
        stream?.votes = stream?.votes?.minus(1)
        stream?.isDisliked = 0
        stream?.isLiked = 0

        if (wasLiked) {
            stream?.likesCount = stream?.likesCount?.minus(1)
        } else {
            stream?.dislikesCount = stream?.dislikesCount?.minus(1)
        }
        view?.updateVotesCount(stream)

        stream?.id?.let { SocketManager.streamVote(it, "unlike") }
    }

    /**
     * Any type other than "like" is treated as a dislike. Example: with 3 likes out of 4 votes, a
     * like makes 4 of 5, and round(4/5*100) = 80 percent. The votes > 0 check keeps the division
     * from using zero. Only likes send an analytics event.
     */
    fun vote(type: String) {
        stream?.votes = stream?.votes?.plus(1)
        if (type == "like") {
            stream?.isLiked = 1
            stream?.likesCount = stream?.likesCount?.plus(1)
            if ((stream?.votes ?: 0L) > 0L) {
                stream?.likesPercents =
                    Math.round((stream?.likesCount?.toDouble() ?: 0.0) / (stream?.votes?.toDouble() ?: 1.0) * 100.0).toInt()
            }
            stream?.id?.let {
                SocketManager.streamVote(it, type)
                NewAnalyticsManager.sendStreamInteractionEvent(NewAnalyticsManager.PostInteractionType.LIKE, stream)
            }
        } else {
            stream?.isDisliked = 1
            stream?.dislikesCount = stream?.dislikesCount?.plus(1)
            if ((stream?.votes ?: 0L) > 0L) {
                stream?.dislikesPercents =
                    Math.round((stream?.dislikesCount?.toDouble() ?: 0.0) / (stream?.votes?.toDouble() ?: 1.0) * 100.0).toInt()
            }
            stream?.id?.let { SocketManager.streamVote(it, type) }
        }
        view?.updateVotesCount(stream)
    }

    override fun onDestroy() {
        stream?.id?.let { SocketManager.streamDisConnect(it) }
        super.onDestroy()
    }

    fun addNewMessage(message: StreamMessage) {
        view?.addNewMessage(message)
    }

    /**
     * The message is rejected when it is null, empty, or refused by spamProtector. The input is
     * cleared in every case, including when the message is rejected.
     */
    fun sendMessage(messageText: String?) {
        val tempID: String
        if (messageText != null && messageText.length > 0 && spamProtector.canSandMessage(messageText)) {
            // A random tempId goes with both the local copy and the socket send.
            tempID = UUID.randomUUID().toString()
            val streamMessage = StreamMessage()
            streamMessage.tempId = tempID
            streamMessage.message = messageText
            streamMessage.user = ConfigManager.getUserModel()
            streamMessage.streamId = stream?.id
            // Timestamp in whole seconds.
            streamMessage.timestamp = System.currentTimeMillis() / 1000
            // The message appears locally before any network call. It is still shown when the
            // stream has no id and nothing is sent.
            addNewMessage(streamMessage)

            stream?.id?.let {
                SocketManager.sendStreamMessage(messageText, stream?.id, tempID)
                NewAnalyticsManager.sendStreamInteractionEvent(NewAnalyticsManager.PostInteractionType.COMMENT, stream)
            }
        }
        view?.clearInput()
    }

    /**
     * On success, the "stream" field is parsed and passed to init. History is loaded only after
     * init, because it reads the id that init stored. A response without "stream" does nothing.
     * Failures show the exception message in the status layout.
     */
    fun getStream(streamID: Long) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                if (result is JsonObject) {
                    if (result.has("stream")) {
                        val stream: Stream =
                            JsonUtils.GSON.fromJson(result["stream"], Stream::class.java)
                        init(stream)
                        getStreamMessages(this@WatchStreamPresenter.stream?.id)
                        NewAnalyticsManager.sendStreamInteractionEvent(NewAnalyticsManager.PostInteractionType.OPEN, this@WatchStreamPresenter.stream)
                    }
                }

            }

            override fun onRequestError(ex: Throwable, code: Int?, errorField: String?) {
                view?.showStatusLayout(ex.localizedMessage)
            }
        }

        // The request runs on the io scheduler and results arrive on the main thread, where the
        // view is touched.
        StreamsRepository.getStream(streamID)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * The server list is reversed before it reaches the view. An empty list or a missing
     * "messages" field adds nothing, and errors are ignored.
     */
    private fun getStreamMessages(streaID: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                if (result is JsonObject) {
                    if (result.has("messages")) {
                        val streamMessages: List<StreamMessage> =
                            JsonUtils.GSON.fromJson(result["messages"],
                                object : TypeToken<List<StreamMessage>>() {}.type)
                        if (!streamMessages.isEmpty()) {
                            view?.addNewMessages(streamMessages.reversed())
                        }
                    }
                }
            }

            override fun onRequestError(throwable: Throwable, code: Int?, errorField: String?) {
                //empty
            }
        }
        StreamsRepository.getStreamMessages(streaID)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Both the result and any error are discarded, so the user gets no feedback.
     */
    fun reportUser() {
        val userID = stream?.user?.id
        UsersRepository.reportUser(userID).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ result -> }) { throwable: Throwable -> }
    }

    /**
     * On success the user is marked blocked and a BlockUserEvent with true is posted on the
     * default EventBus. Errors are ignored.
     */
    fun blockUser() {
        val userID = stream?.user?.id
        UsersRepository.blockUser(userID)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe({ result ->
                stream?.user?.isBlocked = 1
                EventBus.getDefault().post(BlockUserEvent(stream?.user?.id, true))
            }
        ) { throwable: Throwable -> }
    }

    /**
     * Mirror of blockUser: it resets isBlocked to 0 and posts the event with false.
     */
    fun unblockUser() {
        val userID = stream?.user?.id
        UsersRepository.unblockUser(userID)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe({ result ->
                stream?.user?.isBlocked = 0
                EventBus.getDefault().post(BlockUserEvent(stream?.user?.id, false))
            }) { throwable: Throwable -> }
    }

    /**
     * The analytics event and isFollowing = 1 happen before the request. The display name falls
     * back from username to firstName.
     */
    fun followUser(user: UserModel?) {
        NewAnalyticsManager.sendFollowedUser(
            NewAnalyticsManager.FollowedFrom.LIVESTREAM,
            user?.id,
            user?.username ?: user?.firstName,
            user?.isRSS == 1,
            user?.isPopular == 1,
            user?.isVerified == 1
        )

        user?.isFollowing = 1

        // On failure only an error is shown; isFollowing stays 1. The FollowUserEvent and the
        // general analytics event are sent only on success.
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                EventBus.getDefault().post(FollowUserEvent(user?.id, true))
                AnalyticsManager.getInstance(this@WatchStreamPresenter.context)
                    ?.sendGeneralEvent("Followed a user", "Live Stream Player")
            }

            override fun onRequestError(ex: Throwable, code: Int?, errorField: String?) {
                view?.showError(ex.localizedMessage)
            }
        }

        UsersRepository.followUser(user?.id)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
    }


    /**
     * Same optimistic pattern as followUser, without the analytics calls. A failure leaves
     * isFollowing at 0 and shows the error.
     */
    fun unfollowUser(user: UserModel?) {
        user?.isFollowing = 0

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                EventBus.getDefault().post(FollowUserEvent(user?.id, false))
            }

            override fun onRequestError(ex: Throwable, code: Int?, errorField: String?) {
                view?.showError(ex.localizedMessage)
            }
        }

        UsersRepository.unfollowUser(user?.id)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
    }
}
