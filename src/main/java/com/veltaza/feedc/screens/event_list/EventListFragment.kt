/*
 * Shows a paginated list of events for one place, with a collapsing app bar, a map of the place
 * and a shortcut to create an event. The fragment builds the list and map views, then asks
 * EventListPresenter for the first page; the presenter calls back through EventListView to clear,
 * add, scroll and set the place. Further pages are requested by the scroll listener with a page
 * token. EventBus messages about created, followed, updated and removed events keep the adapter in
 * step while the fragment is attached.
 */
package com.veltaza.feedc.screens.event_list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.eventbus.EventCreationEvent
import com.veltaza.feedc.eventbus.EventFollowingEvent
import com.veltaza.feedc.eventbus.EventRemoveEvent
import com.veltaza.feedc.eventbus.EventUpdateEvent
import com.veltaza.feedc.extensions.getTextWidth
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.autoScrollToPosition
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.highlight
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.event_detail.EventDetailFragment
import com.veltaza.feedc.screens.feed.halper.MapHelper
import com.veltaza.feedc.screens.search.locations.SearchLocationActivity
import com.veltaza.feedc.utils.ui.StickHeaderItemDecoration
import com.veltaza.feedc.utils.view.BackButton
import com.google.android.gms.maps.MapView
import com.google.android.material.appbar.AppBarLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EventListFragment : BaseFragment<BaseActivity<*>, EventListPresenter>(), EventListView, OnEventListClickListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * Created in initList; the null-safe calls elsewhere simply do nothing before that.
     */
    private var eventsAdapter: EventListAdapter? = null
    private var paginationListener: PaginationScrollListener? = null
    /**
     * Full width in pixels of the add label, which onOffsetChanged scales down to zero as the bar
     * collapses.
     */
    private var addEventLabelWidth = 0
    private var mapHelper: MapHelper? = null

    override fun initTextFieldsRemote() {
        view?.findViewById<TextView>(R.id.event_list_empty_text)?.text = K.string.emptyEventsTitle()
        val add = K.string.create()
        view?.findViewById<TextView>(R.id.add_event_label)?.text = add

        // Measure the label once it is laid out so it can be collapsed on scroll
        view?.findViewById<TextView>(R.id.add_event_label)?.post {
            // Width is the measured text plus 8dp, replacing the 12dp placeholder set in
            // onViewCreated.
            addEventLabelWidth = dp2px(resources, 8f) + add.getTextWidth(view!!.findViewById<TextView>(R.id.add_event_label)!!.paint)
            // Limits the title to the screen width minus 92dp.
            view?.findViewById<TextView>(R.id.event_list_title)?.maxWidth = getScreenWidth() - dp2px(resources, 92f)
            addEventLabelWidth
        }
    }

    /**
     * Registering here and unregistering in onDetach means the subscribers below can fire while no
     * view exists, which the null-safe view lookups tolerate.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
        mapHelper?.clearView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If there is no context the presenter stays null and every presenter call in this class
        // is skipped.
        presenter = context?.let { EventListPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        // Placeholder width used until the posted measurement in initTextFieldsRemote runs.
        addEventLabelWidth = dp2px(resources, 12f)

        // Set before the first request below so that request is scoped to this place; a missing
        // argument leaves it null.
        presenter?.placeID = arguments?.getString(PLACE_ID_EXTRA)

        // The layout must contain the map view, otherwise the non-null assertion throws.
        mapHelper = MapHelper(view.findViewById<MapView>(R.id.mapView)!!)

        initList()

        // A null page token asks for the first page.
        presenter?.requestEventList(null)

        view.findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }
        view.findViewById<LinearLayout>(R.id.add_event_ticker)?.setOnClickListener {
            parentActivity?.let {
                AnalyticsManager.getInstance(it)?.sendGeneralEvent("Opened Create an Event", "Event List", null)
                NavigationManager.getInstance(it).navigateToEventCreation()
            }
        }
        view.findViewById<TextView>(R.id.event_list_title)?.setOnClickListener {
            parentActivity?.let {
                AnalyticsManager.getInstance(it)?.sendGeneralEvent("Used Events in City", "Event List", null)
                NavigationManager.getInstance(it).navigateToLocationsSearch("events")
            }
        }
        view.findViewById<AppBarLayout>(R.id.app_bar)?.addOnOffsetChangedListener(this)
    }

    // Shrinks the add label and moves the title towards the center as the app bar collapses
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // dp2px reads resources, which a detached fragment cannot supply.
        if (context == null) return

        val height = (appBarLayout?.height ?: 0) - dp2px(resources, 54f)
        // collapsedFraction is 0 when fully expanded, 1 once the offset reaches the app
        // bar height minus 54dp. For example, with a 254dp bar, height is 200dp, and an offset of
        // -100dp gives 0.5.
        val collapsedFraction = Math.abs(verticalOffset).toFloat() / height
        // xOut is the x position that centers the title on screen.
        val xOut = getScreenWidth() / 2 - (view?.findViewById<TextView>(R.id.event_list_title)?.width ?: 0) / 2
        val xIn = dp2px(resources, 24f)

        if (addEventLabelWidth > 0)
            // The label width shrinks linearly with collapsedFraction. For example, 100px at
            // collapsedFraction 0.25 becomes 75px, and it reaches 0 at collapsedFraction 1.
            view?.findViewById<TextView>(R.id.add_event_label)?.setWidthPX((addEventLabelWidth - addEventLabelWidth * collapsedFraction).toInt())
        else
            view?.findViewById<TextView>(R.id.add_event_label)?.textScaleX = 1 - collapsedFraction

        // The title moves from 24dp at collapsedFraction 0 to xOut at collapsedFraction 1. On a
        // 1080px screen with a 400px title, xOut is 340px.
        view?.findViewById<TextView>(R.id.event_list_title)?.x = xIn + ((xOut - xIn) * collapsedFraction)
    }

    private fun initList() {
        view?.findViewById<RecyclerView>(R.id.event_list)?.layoutManager = LinearLayoutManager(context)
        eventsAdapter = EventListAdapter(context!!, this)
        view?.findViewById<RecyclerView>(R.id.event_list)?.adapter = eventsAdapter

        val layoutManager = view?.findViewById<RecyclerView>(R.id.event_list)?.layoutManager

        // Only startLoadingMoreItems does work; it forwards the token it receives to the presenter
        // to fetch the next page.
        paginationListener = PaginationScrollListener(layoutManager, object : PaginationScrollListener.PaginationListener {
            override fun onEndReached() {
            }

            override fun startLoadingMoreItems(pageToken: String?) {
                presenter?.requestEventList(pageToken)
            }

            override fun stopLoadingMoreItems() {
            }
        })
        view?.findViewById<RecyclerView>(R.id.event_list)?.addOnScrollListener(paginationListener!!)
        // The sticky header decoration reads its headers from the same adapter as the list.
        view?.findViewById<RecyclerView>(R.id.event_list)?.addItemDecoration(StickHeaderItemDecoration(eventsAdapter!!))
        view?.findViewById<RecyclerView>(R.id.event_list)?.setSpaceBetweenItems(0f, 0f, 0f, 16f)
    }

    override fun getLayoutResource() = R.layout.fragment_event_list

    override fun clearEvents() {
        // Does not call checkIsEmpty, so the empty view is updated only when events are next added
        // or removed.
        eventsAdapter?.clear()
    }

    override fun addEvents(list: List<Event>) {
        eventsAdapter?.addAll(list)
        checkIsEmpty()
    }

    override fun scrollToEvent(scrollEventID: Long) {
        // A null position, from a missing adapter, skips the scroll.
        val pos = eventsAdapter?.getEventPositionByID(scrollEventID)
        pos?.let { view?.findViewById<RecyclerView>(R.id.event_list)?.autoScrollToPosition(pos) }
    }

    override fun setPlace(place: Place?) {
        val text = K.string.eventsInCity(place?.name)
        // Start of the place name inside the full title, used as the highlight range. For example,
        // if the name "Oslo" starts at index 10, characters 10 to 14 are highlighted. With no
        // name, indexOf of an empty string is 0 and the range is empty.
        val upperText = text.indexOf(place?.name ?: "")
        view?.findViewById<TextView>(R.id.event_list_title)?.text = text?.apply {
            context?.let {
                highlight(it, R.color.textMain, R.font.helvetica_neue, 0, upperText, upperText + (place?.name?.length
                        ?: 0))
            }
        }
        // Centers the map on the place's map data.
        mapHelper?.setMapLocation(place?.map)
    }

    override fun onEventClicked(event: Event?) {
        parentActivity?.pushFragment(EventDetailFragment.newInstance(event), R.anim.slide_to_left_in)
        context?.let {
            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Opened an event", "Event List", null)
        }
    }

    override fun onEventNotifyClicked(event: Event?) {
        presenter?.changeEventFavoriteState(event)
        // This reads isFollowing after the presenter call, so the notification prompt depends on
        // the state that call leaves on the event.
        if (event?.isFollowing == 1) {
            DialogsManager.showEnableNotificationDialogIfNeed(parentActivity)
        }
        context?.let {
            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Used Notify me", "Event List", hashMapOf(Pair("Where", "Event List")))
        }
    }

    override fun checkIsEmpty() {
        // With a null adapter the comparison is false and the empty view is hidden.
        if (eventsAdapter?.itemCount == 0) {
            view?.findViewById<LinearLayout>(R.id.event_list_empty)?.visible()
            // Expands the app bar so the empty message is not left under a collapsed header.
            view?.findViewById<AppBarLayout>(R.id.app_bar)?.setExpanded(true, true)
        } else
            view?.findViewById<LinearLayout>(R.id.event_list_empty)?.gone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a successful result from the location search that carries a location
        // attachment; the list is then rebuilt from the first page for the chosen place.
        if (requestCode == SearchLocationActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("location_attachment")) {
                val place = data.getParcelableExtra<Attachment>("location_attachment")
                presenter?.placeID = place?.id
                eventsAdapter?.clear()
                presenter?.requestEventList(null)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCreated(event: EventCreationEvent) {
        val newEvent = event.event
        // Reloads only if the new event's place or city place matches the current place. If
        // placeID is null and the event has no place, the check still passes.
        if (presenter?.placeID != newEvent?.place?.id && presenter?.placeID != newEvent?.cityPlace?.id) return
        // Restarts from the first page and passes the new event's id along with the request.
        presenter?.requestEventList(null, newEvent?.id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventFollowingEvent(event: EventFollowingEvent) {
        // These subscribers run on the main thread, so they can touch the adapter directly.
        eventsAdapter?.updateEventFollowing(event.event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUpdatedEvent(event: EventUpdateEvent) {
        eventsAdapter?.updateEvent(event.event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventRemovedEvent(event: EventRemoveEvent) {
        eventsAdapter?.removeEvent(event.event)
        // Removing the last event shows the empty view again.
        checkIsEmpty()
    }

    companion object {
        const val PLACE_ID_EXTRA = "place_id"
        /**
         * A null placeID is stored as-is and reaches the presenter as null.
         */
        fun newInstance(placeID: String?): EventListFragment {
            val fragment = EventListFragment()
            val args = Bundle()
            args.putString(PLACE_ID_EXTRA, placeID)
            fragment.arguments = args
            return fragment
        }
    }
}
