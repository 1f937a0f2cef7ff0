/*
 * Collects the fields of a new or edited event, validates them and sends them to EventsRepository
 * as a create or update request. The view sets the public fields, and uploadImage fills photoUrl
 * asynchronously. createEvent and updateEvent wait for the photo through the shared isCreating
 * flag, so a submit made before the upload finishes is resumed from the upload callback. Responses
 * are parsed into an Event, posted on the EventBus and handed to the view's finish.
 */
package com.veltaza.feedc.screens.new_event

import android.content.Context
import android.net.Uri

import androidx.core.util.PatternsCompat

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.EventCreationEvent
import com.veltaza.feedc.eventbus.EventUpdateEvent
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.CompletionImageListener
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.EventsRepository
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.greenrobot.eventbus.EventBus

class CreateEventPresenter(context: Context, view: CreateEventView): BasePresenter<CreateEventView>(context, view){


    private val repository: EventsRepository = EventsRepository

    var title: CharSequence? = null
    var description: CharSequence? = null
    var ticketURL: CharSequence? = null
    var place: Attachment? = null
    var timestamp: Long? = null
    var photoUrl: String? = null
    /**
     * Set when a submit starts and cleared when its request answers; while it is true, a finished
     * upload re-runs the submit.
     */
    var isCreating: Boolean = false
    /**
     * When this is non-null, submits go through updateEvent with this event's id instead of
     * createEvent.
     */
    var editEvent: Event? = null

    fun isValidFields(): Boolean {
        // && binds tighter than ||, so the ticket link is optional: a null or empty link passes,
        // but a non-empty one must match the web URL pattern as a whole, e.g. "example.com" passes
        // and "see example.com" fails.
        return !(title.isNullOrEmpty() || description.isNullOrEmpty() || photoUrl == null || timestamp == null || place == null || !ticketURL.isNullOrEmpty() && !(ticketURL!! matches PatternsCompat.AUTOLINK_WEB_URL.pattern().toRegex()))
    }

    fun uploadImage(uri: Uri?) {
        repository.uploadEventImage(uri, object : CompletionImageListener {
            override fun onSuccess(downLoadUri: Uri?) {
                photoUrl = downLoadUri.toString()
                // The shown name comes from the local uri's path, not from the uploaded URL.
                view?.setImageName(File(uri?.path).name)
                AnalyticsManager.getInstance(context)?.sendGeneralEvent("Added cover photo to the event", "Add Event", null)
                // An event submitted before the upload finished is created or updated now
                if (isCreating) {
                    if (editEvent != null) updateEvent() else createEvent()
                }
            }

            override fun onError(error: String?) {
                view?.showError(error)
            }
        })
    }

    fun createEvent() {
        view?.showLoader()
        // The flag is set before the photoUrl check, so with no photo yet the request is skipped
        // and the upload callback calls this method again.
        isCreating = true
        photoUrl?.let {
            if (ticketURL != null)
                AnalyticsManager.getInstance(context)?.sendGeneralEvent("Added Link for ticket to the event", "Add Event", null)

            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    // Only a JsonObject response is handled, and finish gets null when the body
                    // has no "event" key.
                    if (json is JsonObject) {
                        isCreating = false
                        var event: Event? = null
                        if (json.has("event")) {
                            event = JsonUtils.GSON.fromJson(json.get("event").asJsonObject, Event::class.java)
                            EventBus.getDefault().post(EventCreationEvent(event))
                        }
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Created the event", "Add Event", null)
                        view?.finish(event)
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    // Clearing the flag stops a later upload from resubmitting automatically.
                    isCreating = false
                    view?.hideLoader()
                    view?.showError(error.localizedMessage)
                }
            }
            // The !! casts require photoUrl and timestamp to be set, which isValidFields checks.
            // timestamp is divided by 1000 with integer division, e.g. 1500999 becomes 1500. The
            // request runs on the io scheduler and its results arrive on the main thread, where
            // the view is touched.
            repository.createNewEvent(place?.id, title, description, photoUrl!!,  timestamp!! / 1000, ticketURL)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(observer)
            rememberObserver(observer)
        }
    }

    fun updateEvent() {
        view?.showLoader()
        isCreating = true
        photoUrl?.let {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    if (json is JsonObject) {
                        isCreating = false
                        if (json.has("event")) {
                            EventBus.getDefault().post(EventUpdateEvent(JsonUtils.GSON.fromJson(json.get("event").asJsonObject, Event::class.java)))
                        }
                        // Unlike createEvent, this always passes null to finish; the parsed event
                        // only goes out through EventUpdateEvent.
                        view?.finish(null)
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    isCreating = false
                    view?.hideLoader()
                    view?.showError(error.localizedMessage)
                }
            }
            // Same request flow as createEvent, with the edited event's id added and no analytics
            // sent.
            repository.updateEvent(editEvent?.id, place?.id, title, description, photoUrl!!, timestamp!! / 1000, ticketURL)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(observer)
            rememberObserver(observer)
        }
    }
}
