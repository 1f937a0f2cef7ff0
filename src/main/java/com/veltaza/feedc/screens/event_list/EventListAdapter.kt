/*
 * Turns a flat list of events into display cells for a list with sticky date headers. The add,
 * clear and update methods change eventList and then call notifyUpdateList, which rebuilds cells
 * by putting a synthetic header Event before each new day. getItemViewType treats cells with a
 * negative id as headers and all other cells as events. Each view type is bound by its own inner
 * holder. The StickyHeaderInterface methods let the decoration find and draw the header that
 * covers any position.
 */
package com.veltaza.feedc.screens.event_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.setDrawableTintColor
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.screens.feed.halper.UniqueIntIdHelper
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.ui.StickHeaderItemDecoration

import kotlinx.android.synthetic.main.item_event.*
import kotlinx.android.synthetic.main.item_event_date.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventListAdapter(private val context: Context, private val onEventListClickListener: OnEventListClickListener?) : HoldersAdapter<BaseViewHolder>(context), StickHeaderItemDecoration.StickyHeaderInterface {

    /**
     * Both view types are negative constants, and onCreateViewHolder only tests for EVENT_VIEW.
     */
    companion object {
        const val EVENT_VIEW = -2
        const val HEADER_VIEW = -1
    }

    /**
     * Binds a date header cell, which is a bare Event that carries only an id and a timestamp.
     */
    inner class EventListHeaderViewHolder(private val context: Context, view: View) : BaseViewHolder(view) {
        fun bind(event: Event?) {

            // The header copies its timestamp from an event, which may be null; then no date
            // is shown. Timestamps are seconds; multiplying by 1000 gives milliseconds.
            item_event_date?.text = event?.timestamp?.let { DateUtils.getEventListDateString(it * 1000) }
        }
    }

    inner class EventListItemHolder(private val context: Context, view: View, val onEventListClickListener: OnEventListClickListener?) : BaseViewHolder(view) {

        /**
         * Keeps the bound event so later code can read it, then fills every field. Null parts of
         * the event leave their text null or unset.
         */
        fun bind(event: Event?) {
            this.event = event
            // 16:9 image spanning the screen width minus the 24dp side margins
            item_event_image?.setHeightPX(((getScreenWidth() - resources.dp2px(24f) * 2) * 9f / 16f).toInt())
            ImageUtils.loadImage(item_event_image, event?.photo)
            item_event_title?.text = event?.title
            item_event_time?.setDrawableSize(12f, 12f)
            event?.timestamp?.let {
                item_event_time?.text = timeFormatter.format(Date(it * 1000))
            }
            item_event_notify?.setDrawableSize(18f, 16f)
            item_event_notify?.text = K.string.notifyMe()
            item_event_place?.setDrawableSize(10f, 12f)
            item_event_place?.text = event?.cityPlace?.title
            item_event_subtitle?.text = event?.interestedTitle
            updateFollowingState(event)

            // Both listeners capture the event from this bind call, so rebinding a recycled holder
            // replaces them.
            item_event_card?.setOnClickListener {
                onEventListClickListener?.onEventClicked(event)
            }

            item_event_notify?.setOnClickListener {
                onEventListClickListener?.onEventNotifyClicked(event)
            }

        }

        /**
         * Sets the text and icon to white in every case. A value of 1 picks the primary rounded
         * background, and any other value, or a null event, picks the half-transparent black one.
         */
        fun updateFollowingState(event: Event?) {
            val color = resources.getColor(android.R.color.white)
            item_event_notify?.setTextColor(color)
            item_event_notify?.setDrawableTintColor(color)
            if (event?.isFollowing == 1) {
                item_event_notify?.setBackgroundResource(R.drawable.round_corners_10_primary)
            } else {
                item_event_notify?.setBackgroundResource(R.drawable.round_corners_10_black_alpha50)
            }
        }

        override fun onViewHolderRecycled() {
            // Releases the loaded image before the base recycling logic runs.
            ImageUtils.clearResources(item_event_image)
            super.onViewHolderRecycled()
        }

        var event: Event? = null
        private val resources = context.resources
        /**
         * Uses a 12-hour clock with an AM/PM marker in the default locale, so 14:05 becomes "02:05
         * PM".
         */
        private val timeFormatter = SimpleDateFormat("hh:mm a", Locale.getDefault())
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the cell object's hashCode at that position.
        return cells[position].hashCode().toLong()
    }

    // A date header goes before the first event and before every event whose day differs from the previous one
    fun notifyUpdateList() {
        // The cells are rebuilt from scratch on each call. Example: events on day 1, day 1 and day
        // 2 give header, event, event, header, event.
        this.cells = ArrayList()
        this.eventList.forEachIndexed { index, event ->
            if (index == 0) {
                // Missing timestamps count as 0 when days are compared, and only neighbouring
                // events are compared.
                cells.add(Event().apply {
                    id = UniqueIntIdHelper.getInstance().id
                    timestamp = event.timestamp
                })
            } else if (!DateUtils.isEqualDates((event.timestamp ?: 0L) * 1000, (eventList[index - 1].timestamp ?: 0L) * 1000)) {
                cells.add(Event().apply {
                    id = UniqueIntIdHelper.getInstance().id
                    timestamp = event.timestamp
                })
            }
            cells.add(event)
        }
        // Refreshes the whole list instead of individual rows.
        notifyDataSetChanged()
    }

    /**
     * Walks back from the item to the nearest header. If none is found at or before it, 0 is
     * returned.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var position = itemPosition
        do {
            if (this.isHeader(position)) {
                return position
            }
            position -= 1
        } while (position >= 0)
        return 0
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_event_date
    }

    override fun bindHeaderData(header: View?, headerPosition: Int) {
        (header as? TextView)?.text =
                cells[headerPosition]?.timestamp?.let { DateUtils.getEventListDateString(it * 1000) }
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return this.getItemViewType(itemPosition) == HEADER_VIEW
    }


    private var cells: MutableList<Event> = ArrayList<Event>()

    override fun getItemViewType(position: Int): Int {
        // A null id counts as 0, so that cell is shown as an event.
        return if ((this.cells[position]?.id ?: 0L) < 0L) {
            HEADER_VIEW
        } else {
            EVENT_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        var holder: BaseViewHolder

        // Any view type other than EVENT_VIEW gets a header holder.
        if (viewType == EVENT_VIEW) {
            holder = EventListItemHolder(context, LayoutInflater.from(context).inflate(R.layout.item_event, parent, false), onEventListClickListener)
            // Event rows get 24dp left and right margins. This matches the width used to size the
            // image.
            setItemViewMargins(holder.itemView, 24f, 0f, 24f, 0f)
        } else {
            holder = EventListHeaderViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_event_date, parent, false))
        }
        return holder
    }

    override fun getItemCount(): Int {
        return cells.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The base class handles its own binding first, then the holder is bound according to its
        // type.
        super.onBindViewHolder(holder, position)
        if (holder is EventListAdapter.EventListHeaderViewHolder) {
            holder.bind(cells[position])
        }
        if (holder is EventListAdapter.EventListItemHolder) {
            holder.bind(cells[position])
        }
    }

    /**
     * Holds the events in the order they were added. Headers are derived from this list and are
     * never stored in it.
     */
    private val eventList: MutableList<Event> = arrayListOf()

    fun addAll(events: List<Event>) {
        this.eventList.addAll(events)
        notifyUpdateList()
    }

    fun clear() {
        this.eventList.clear()
        notifyUpdateList()
    }


    /**
     * Sets the flag on the first event with a matching id. A missing flag becomes 0, and the cells
     * are rebuilt even when no event matches.
     */
    fun updateEventFollowing(event: Event?) {
        (this.eventList.find {
            return@find it.id == event?.id
        })?.isFollowing = event?.isFollowing ?: 0
        notifyUpdateList()
    }

    /**
     * Replaces every event whose id matches. A null newEvent changes nothing, but the list is
     * still refreshed.
     */
    fun updateEvent(newEvent: Event?) {
        this.eventList.forEachIndexed { index, event ->
            if (event?.id == newEvent?.id) {
                newEvent?.let { this.eventList[index] = it }
            }
        }
        notifyUpdateList()
    }

    /**
     * Removes only the first match and returns right away, so the loop never continues after the
     * list changes. If nothing matches, no refresh happens.
     */
    fun removeEvent(removed: Event?) {
        this.eventList.forEachIndexed { index, event ->
            if (event?.id == removed?.id) {
                removed?.let {
                    this.eventList.removeAt(index)
                    notifyUpdateList()
                    return
                }
            }
        }
    }

    /**
     * Returns the position in cells, headers included, or null when no cell has that id.
     */
    fun getEventPositionByID(scrollEventID: Long): Int? {
        for (event in cells) {
            if (event?.id == scrollEventID) {
                return this.cells?.indexOf(event)
            }
        }
        return null
    }

}
