/*
 * Shows one event's details: an Event passed in the fragment arguments is drawn at once, and
 * EventDetailPresenter is then asked to load it again. onViewCreated creates the presenter, stores
 * the argument event on it, renders it with setEventInfo and wires click handlers. Each handler
 * reads the presenter's current event, so the presenter's event is the state every part of the
 * screen shares. EventBus messages for following changes and event updates rewrite that event and
 * redraw the affected views. The EventBus subscription lasts from onAttach to onDetach, which is
 * longer than the view lives.
 */
package com.veltaza.feedc.screens.event_detail

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.EventFollowingEvent
import com.veltaza.feedc.eventbus.EventUpdateEvent
import com.veltaza.feedc.extensions.bigDistanceNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.SearchLocationDrawables
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.view.BackButton
import com.google.android.material.appbar.AppBarLayout
import com.joooonho.SelectableRoundedImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements EventDetailView, which gives the presenter setEventInfo and finish as its ways back
 * into the screen.
 */
class EventDetailFragment : BaseFragment<BaseActivity<*>, EventDetailPresenter>(), EventDetailView {

    companion object {

        const val EVENT_EXTRA = "event"

        /**
         * A null event is stored under EVENT_EXTRA just like a real one, so onViewCreated then
         * reads a null event from the arguments.
         */
        fun newInstance(event: Event?): EventDetailFragment {
            val fragment = EventDetailFragment()
            val args = Bundle()
            args.putParcelable(EVENT_EXTRA, event)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Uses view!!, so calling this while no view exists throws instead of skipping the labels.
     */
    override fun initTextFieldsRemote() {
        view!!.findViewById<TextView>(R.id.event_detail_title)?.text = K.string.details()
        view!!.findViewById<TextView>(R.id.event_detail_location_label)?.text = K.string.location()
        view!!.findViewById<Button>(R.id.event_detail_find_tickets)?.text = K.string.findTickets()
    }

    override fun getLayoutResource() = R.layout.fragment_event_detail

    /**
     * Register and unregister are paired on attach and detach, because EventBus rejects
     * registering the same subscriber twice.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If context is null the presenter stays null, and every presenter?. call below does
        // nothing.
        presenter = context?.let { EventDetailPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<BackButton>(R.id.back)?.setOnClickListener {
            parentActivity?.onBackPressed()
        }
        // The argument copy is drawn before requestEvent runs, so the screen shows data while the
        // request is under way.
        presenter?.event = arguments?.getParcelable(EVENT_EXTRA)
        setEventInfo(presenter?.event)
        presenter?.requestEvent()

        view.findViewById<ImageView>(R.id.event_detail_notify)?.setOnClickListener {
            presenter?.changeEventFavoriteState(presenter?.event)
            // isFollowing is read after changeEventFavoriteState, so the notification dialog
            // depends on the value that call leaves on the event; only 1 counts as following.
            if (presenter?.event?.isFollowing == 1) {
                DialogsManager.showEnableNotificationDialogIfNeed(parentActivity as FragmentActivity?)
            }

            context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Used Notify me", "Event View", hashMapOf(Pair("Where", "Event View"))) }
        }

        view.findViewById<ImageView>(R.id.event_detail_location_navigation_icon)?.setOnClickListener {
            parentActivity?.let {
                // Latitude, longitude, zoom and title may each be null and are passed on as
                // nullable values.
                val lat = presenter?.event?.place?.map?.location?.latitude
                val lon = presenter?.event?.place?.map?.location?.longitude
                val zoom = presenter?.event?.place?.map?.zoom?.toDouble()
                val address = presenter?.event?.place?.title

                NavigationManager.getInstance(it).navigateToMapApplication(lat, lon, zoom, address)
            }
        }

        view.findViewById<SelectableRoundedImageView>(R.id.event_detail_avatar)?.setOnClickListener {
            parentActivity?.let {
                val id = presenter?.event?.user?.id
                NavigationManager.getInstance(it).navigateToUser(id)
            }
        }

        view.findViewById<ImageView>(R.id.event_detail_share)?.setOnClickListener {
            parentActivity?.let {
                // With no shareURL the tap does nothing.
                presenter?.event?.shareURL?.let { shareURl ->
                    NavigationManager.getInstance(it).share(null, shareURl)
                }
            }
        }

        view.findViewById<Button>(R.id.event_detail_find_tickets)?.setOnClickListener {
            parentActivity?.let {
                val ticketsURL = presenter?.event?.ticketURL
                ticketsURL?.let {
                    // This matches the visibility rule in setEventInfo: a null or empty ticket URL
                    // does nothing here, and the button is hidden in that case anyway.
                    if (ticketsURL.isNotEmpty()) {
                        parentActivity?.let { activity ->
                            AnalyticsManager.getInstance(activity)?.sendGeneralEvent("Used Find Tickets", "Event View", null)
                            NavigationManager.getInstance(activity).navigateToBrowser(presenter?.event?.ticketURL!!, presenter?.event?.ticketURL!!)
                        }
                    }
                }
            }
        }

        view.findViewById<ImageView>(R.id.event_detail_options)?.setOnClickListener {
            parentActivity?.let {
                val options = arrayOf(K.string.editEvent(), K.string.delete())
                DialogsManager.showOptionsBottomSheet(parentActivity, options, false, false, object : OptionClickListener {
                    override fun onOptionBottomSheetClicked(option: String) {
                        // The chosen option is matched by its text against the same K.string calls
                        // that built the array, so both must return the same text.
                        when (option) {
                            K.string.editEvent() -> {
                                NavigationManager.getInstance(parentActivity!!).navigateToEditEvent(presenter?.event)
                                AnalyticsManager.getInstance(it)?.sendGeneralEvent("Opened more in Event view", "Event View", hashMapOf(Pair("Action Type", "Edit")))
                            }
                            K.string.delete() -> {
                                presenter?.removeEvent()
                                AnalyticsManager.getInstance(it)?.sendGeneralEvent("Opened more in Event view", "Event View", hashMapOf(Pair("Action Type", "Delete")))
                            }
                        }
                    }
                })
            }
        }
    }

    override fun setEventInfo(event: Event?) {
        // Only the event owner sees the options button: the event's user id must equal the
        // signed-in user's id from ConfigManager.
        if (event?.user?.id == ConfigManager.getUserModel()?.id) {
            view!!.findViewById<ImageView>(R.id.event_detail_options)?.visible()
        } else {
            view!!.findViewById<ImageView>(R.id.event_detail_options)?.gone()
        }

        ImageUtils.loadImage(view!!.findViewById(R.id.event_detail_image), event?.photo)
        view!!.findViewById<TextView>(R.id.event_detail_name)?.text = event?.title

        event?.timestamp?.let {
            // The timestamp is in seconds and Date takes milliseconds, so 60 becomes 60000; the
            // pattern uses a 12-hour clock with AM/PM, and a null timestamp leaves the earlier
            // text in place.
            view!!.findViewById<TextView>(R.id.event_detail_time)?.text = SimpleDateFormat("dd MMM. - hh:mm a", Locale.getDefault()).format(Date(it * 1000))
        }

        view!!.findViewById<TextView>(R.id.event_detail_location_name)?.text = event?.cityPlace?.title
        view!!.findViewById<TextView>(R.id.event_detail_description)?.text = event?.description

        ImageUtils.loadAvatar(view!!.findViewById<SelectableRoundedImageView>(R.id.event_detail_avatar), event?.user?.photo)
        view!!.findViewById<TextView>(R.id.event_detail_username)?.text = event?.user?.fullName
        view!!.findViewById<TextView>(R.id.event_detail_user_subtitle)?.text = K.string.eventHost()

        // A random drawable is picked on every call, so each redraw can show a different location
        // image.
        view!!.findViewById<SelectableRoundedImageView>(R.id.event_detail_location_image)?.setImageDrawable(SearchLocationDrawables.getRndLocationDrawable(resources))

        val ticketUrl = event?.ticketURL
        val findTicketsButton = view!!.findViewById<Button>(R.id.event_detail_find_tickets)
        if (ticketUrl != null && ticketUrl.isNotEmpty()) {
            findTicketsButton?.visible()
        } else {
            findTicketsButton?.gone()
        }

        view!!.findViewById<TextView>(R.id.event_detail_location_title)?.text = event?.place?.title
        view!!.findViewById<TextView>(R.id.event_detail_location_subtitle)?.text = getSubtitle(event?.place)

        // Any isFollowing value other than 1, null included, is drawn as not following.
        updateFollowingState(event?.isFollowing == 1)

        // post waits until layout, when the header's measured height is known; for a 600 px header
        // at density 2, the app bar becomes 600 + 200 = 800 px.
        view?.findViewById<LinearLayout>(R.id.event_header_container)?.post {
            view?.findViewById<AppBarLayout>(R.id.app_bar)?.setHeightPX(view?.findViewById<LinearLayout>(R.id.event_header_container)!!.height + resources.dp2px(100f))
        }
    }

    private fun updateFollowingState(following: Boolean) {
        // The notify icon is tinted primary while following and white otherwise.
        view?.findViewById<ImageView>(R.id.event_detail_notify)?.setImageColorResId(if (following) R.color.primary else android.R.color.white)
    }

    /**
     * Returns the place type alone, or an empty string if it is null, when the user location, the
     * place, its map location or its type is missing. Otherwise it appends the distance from the
     * user, in meters, formatted by bigDistanceNumberFormat.
     */
    private fun getSubtitle(place: Attachment?): String {
        val placeType = place?.placeTypeName
        val userLocation = LocationManager.getLastLocation()
        val placeLocation = place?.map?.location
        return if (userLocation == null || placeLocation == null || place == null || placeType == null) placeType
        ?: "" else {
            val destination = Location("")
            // A missing latitude or longitude on the place is set to 0.0 rather than skipping the
            // distance.
            destination.longitude = placeLocation.longitude ?: 0.0
            destination.latitude = placeLocation.latitude ?: 0.0
            val distanceMeters = userLocation.distanceTo(destination)
            K.string.placeInDistance(placeType, distanceMeters.bigDistanceNumberFormat())
        }
    }

    /**
     * Lets the presenter close the screen through EventDetailView by sending a back press to the
     * parent activity.
     */
    override fun finish() {
        parentActivity?.onBackPressed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventFollowingEvent(event: EventFollowingEvent) {
        // Only messages for the shown event's id apply. Just the following flag (0 when null) and
        // the icon tint change, with no full redraw.
        if (event.event?.id == presenter?.event?.id) {
            presenter?.event?.isFollowing = event.event?.isFollowing ?: 0
            updateFollowingState(event.event?.isFollowing == 1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUpdatedEvent(event: EventUpdateEvent) {
        if (event.event?.id == presenter?.event?.id) {
            // The received event replaces the presenter's copy. The redraw is skipped when the
            // view is gone, since the subscription outlives the view.
            presenter?.event = event.event
            if (view != null) {
                setEventInfo(presenter?.event)
            }
        }
    }
}
