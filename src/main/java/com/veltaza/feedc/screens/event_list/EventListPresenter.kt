/*
 * Loads a page of events for one place, turns the JSON reply into a Place and a list of Event, and
 * hands both to the attached EventListView. It also flips an event's following state through
 * FavoriteRepository. Set placeID before calling requestEventList; the place field is filled in
 * from the reply. Both requests subscribe on the IO scheduler and deliver results on the main
 * thread. A confirmed favorite change updates the event object directly and then posts it on
 * EventBus.
 */
package com.veltaza.feedc.screens.event_list

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.EventFollowingEvent
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.enums.FavoriteType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.EventsRepository
import com.veltaza.feedc.repository.FavoriteRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class EventListPresenter(context: Context, view: EventListView) : BasePresenter<EventListView>(context, view) {

    /**
     * Passed unchanged as the place argument of every event-list request, so it must be set before
     * requestEventList is called.
     */
    var placeID: String? = null
    /**
     * Replaced only when a reply contains a "place" object; otherwise it keeps its previous value.
     */
    var place: Place? = null
    private val repository = EventsRepository
    private val favoriteRepository = FavoriteRepository


    /**
     * A null pageToken means the first page, so the view's list is cleared before the new events
     * are appended. A non-null token just appends. When scrollEventID is given, the scroll happens
     * only after the events have been added.
     */
    fun requestEventList(pageToken: String?, scrollEventID: Long? = null) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    val gson = JsonUtils.GSON

                    if (json.has("place")) {
                        val jsonObject = json["place"]
                        place = gson.fromJson(jsonObject.asJsonObject, Place::class.java)
                        view?.setPlace(place)
                    }

                    if (json.has("events")) {
                        if (pageToken == null)
                            view?.clearEvents()

                        view?.let { eventListView ->
                            val jsonObject = json["events"]
                            // The TypeToken keeps the generic List<Event> type so that Gson builds
                            // Event objects instead of untyped maps.
                            val placesListType = object : TypeToken<List<Event>>() {}.type
                            val events = gson.fromJson<List<Event>>(jsonObject.asJsonArray, placesListType)
                            eventListView.addEvents(events)
                        }

                        if (scrollEventID != null) {
                            view?.scrollToEvent(scrollEventID)
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        repository.getEventList(placeID,pageToken)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun changeEventFavoriteState(event: Event?){
        // Any value other than 1 (including null, or a null event) requests making it a favorite;
        // for example, isFollowing 0 gives makeFavorite true.
        val makeFavorite = event?.isFollowing != 1
        val favoriteType = FavoriteType.EVENT.name.toLowerCase()
        val id = event?.id?.toString()
        favoriteRepository.changeFavoriteState(makeFavorite,favoriteType,id)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : BaseRequestObserver(){
                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.showError(error.localizedMessage)
                }

                override fun onRequestSuccess(json: Any) {
                    // The local flag changes only after the server call succeeds; then the same
                    // event is posted on the default EventBus.
                    event?.isFollowing = if (makeFavorite) 1 else 0
                    EventBus.getDefault().post(EventFollowingEvent(event))
                }

            })
    }


}
