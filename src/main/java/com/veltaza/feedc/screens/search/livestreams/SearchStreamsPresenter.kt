/*
 * Loads live streams for the device's current country, gives them to the view, and sends
 * like/unlike and follow/unfollow actions. Requests run on the io scheduler and report back on the
 * main thread through BaseRequestObserver callbacks. Follow and unfollow set the user's
 * isFollowing at once, then post a FollowUserEvent with the outcome. On error they restore the old
 * value and post the opposite state, which the fragment uses to update its adapter. Only the
 * streams observer is passed to rememberObserver.
 */
package com.veltaza.feedc.screens.search.livestreams

import android.content.Context

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.StreamsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class SearchStreamsPresenter(context: Context, view: SearchStreamsView) : BasePresenter<SearchStreamsView>(context, view) {

    /**
     * Get
     */
    fun getStreams() {
        val observer = object : BaseRequestObserver() {

            override fun onRequestSuccess(data: Any) {
                if (data is JsonObject) {
                    view?.hideLoader()
                    // If "streams" is missing or is not an array, the loader is hidden but the
                    // view gets nothing, so neither the list nor the empty state changes.
                    if (data.has("streams") && data.get("streams").isJsonArray) {
                        // A TypeToken carries the element type, because List<Stream> alone loses
                        // it to erasure.
                        val streams = JsonUtils.GSON.fromJson<List<Stream>>(data.get("streams").asJsonArray, object : TypeToken<List<Stream>>() {}.type)
                        // Every parsed stream is unmuted before display.
                        for (stream in streams) { stream.isMuted = false }
                        view?.addStreams(streams)
                        // A blank item is appended after every successful load, even when the list
                        // is empty.
                        view?.addEmptyView()
                    }
                }
            }

            override fun onRequestError(throwable: Throwable, statusCode: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(throwable.localizedMessage)
            }
        }
        // countryCode is null when there is no current place, and is sent as is.
        StreamsRepository.requestStreams(LocationManager.getCurrentPlace()?.countryCode)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Stream vote
     */
    fun voteStream(stream: Stream?) {
        // Nothing is sent when the stream or its id is null.
        stream?.id?.let { streamID ->
            SocketManager.streamVote(streamID, "like")
            // Only likes are reported to analytics; unvoteStream sends the socket "unlike" and
            // nothing else.
            NewAnalyticsManager.sendStreamInteractionEvent(NewAnalyticsManager.PostInteractionType.LIKE, stream)
        }
    }

    fun unvoteStream(stream: Stream?) {
        stream?.id?.let { streamID -> SocketManager.streamVote(streamID, "unlike") }
    }

    /**
     * User follow
     */
    fun followUser(user: UserModel?) {
        // Sent before the request and whatever its outcome; the name falls back to firstName when
        // username is null.
        NewAnalyticsManager.sendFollowedUser(
            NewAnalyticsManager.FollowedFrom.LIVESTREAM,
            user?.id,
            user?.username ?: user?.firstName,
            user?.isRSS == 1,
            user?.isPopular == 1,
            user?.isVerified == 1
        )
        // Set before the request, so the model already shows "following" while the call is in
        // flight.
        user?.isFollowing = 1
        val observer = object : BaseRequestObserver() {

            // Success re-posts true so every subscriber, including the fragment's adapter, settles
            // on following.
            override fun onRequestSuccess(data: Any) { EventBus.getDefault().post(FollowUserEvent(user?.id, true)) }

            override fun onRequestError(throwable: Throwable, statusCode: Int?, errorField: String?) {
                // On error, the model and all subscribers are rolled back to not following, and
                // then the error is shown.
                user?.isFollowing = 0
                EventBus.getDefault().post(FollowUserEvent(user?.id, false))
                view?.showError(throwable.localizedMessage)
            }
        }
        UsersRepository.followUser(user?.id)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(observer)
    }

    fun unfollowUser(user: UserModel?) {
        // Same pattern as followUser, but in reverse: cleared first, restored to 1 on error. No
        // analytics event is sent.
        user?.isFollowing = 0
        val observer = object : BaseRequestObserver() {

            override fun onRequestSuccess(data: Any) { EventBus.getDefault().post(FollowUserEvent(user?.id, false)) }

            override fun onRequestError(throwable: Throwable, statusCode: Int?, errorField: String?) {
                user?.isFollowing = 1
                EventBus.getDefault().post(FollowUserEvent(user?.id, true))
                view?.showError(throwable.localizedMessage)
            }
        }
        UsersRepository.unfollowUser(user?.id)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(observer)
    }
}
