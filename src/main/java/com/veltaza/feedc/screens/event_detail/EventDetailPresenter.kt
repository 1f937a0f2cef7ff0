/*
 * Loads, follows or unfollows, and deletes one event for the detail screen. Each request runs on
 * the io scheduler and its result is handled on the main thread. The event field is shared state:
 * requestEvent and removeEvent both send its id, so it must be set before either runs, and
 * requestEvent then replaces it with the server's copy. Results reach the view as event info, an
 * error message or finish, and follow and removal changes are also posted on the default EventBus.
 */
package com.veltaza.feedc.screens.event_detail

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.EventFollowingEvent
import com.veltaza.feedc.eventbus.EventRemoveEvent
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.enums.FavoriteType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.EventsRepository
import com.veltaza.feedc.repository.FavoriteRepository
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class EventDetailPresenter(context: Context, view: EventDetailView) : BasePresenter<EventDetailView>(context, view) {

    private val repository = EventsRepository
    private val favoriteRepository = FavoriteRepository
    /**
     * Source of the id for requestEvent and removeEvent; a null event sends a null id.
     */
    var event: Event? = null

    fun requestEvent() {
        val requestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let { jsonObject ->
                    if (jsonObject.has("event")) {
                        event = JsonUtils.GSON.fromJson(jsonObject.get("event").asJsonObject, Event::class.java)
                        view?.setEventInfo(event)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        repository?.getEvent(event?.id)?.
                observeOn(AndroidSchedulers.mainThread())?.
                subscribeOn(Schedulers.io())?.
                subscribe(requestObserver)
        rememberObserver(requestObserver)
    }


    /**
     * Works on the passed event, not on the field of the same name.
     */
    fun changeEventFavoriteState(event: Event?) {
        // Follow unless the event is known to be followed already
        val isFollow: Boolean = if (event == null) {
            true
        } else {
            // For example, isFollowing() of 1 sends an unfollow, while 0 or any other value sends
            // a follow.
            event.isFollowing() != 1
        }
        // The enum name is lowercased, so the request sends "event".
        val type = FavoriteType.EVENT.name.toLowerCase()
        val id = if (event == null) null else event.id?.toString()
        favoriteRepository?.changeFavoriteState(isFollow, type, id)?.
                subscribeOn(Schedulers.io())?.
                observeOn(AndroidSchedulers.mainThread())?.
                subscribe(object : BaseRequestObserver() {

                    override fun onRequestSuccess(json: Any) {
                         // On success the local flag is set to the requested state, so calling
                         // again with the same event reverses it.
                         event?.setFollowing(if (isFollow) 1 else 0)
                        EventBus.getDefault().post(EventFollowingEvent(event))
                    }

                    override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                        view?.showError(error.localizedMessage)
                    }

                })
    }


    fun removeEvent() {
        val requestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Subscribers get the removed event before the screen closes.
                EventBus.getDefault().post(EventRemoveEvent(event))
                view?.finish()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        repository?.removeEvent(event?.id)?.
                observeOn(AndroidSchedulers.mainThread())?.
                subscribeOn(Schedulers.io())?.
                subscribe(requestObserver)
        rememberObserver(requestObserver)
    }
}
