/*
 * Shows event attachments in a RecyclerView, each row with a title and a subtitle built from place
 * name and formatted time. setEvents replaces the whole backing list and redraws every row. Each
 * holder forwards taps on its row to the optional listener.
 */
package com.veltaza.feedc.screens.search.events

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Attachment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchEventAdapter(
    private val context: Context,
    private val onSearchEventClickListener: OnSearchEventClickListener?
) : BaseRecyclerAdapter<SearchEventAdapter.SearchEventViewHolder>(context) {

    /**
     * Private backing list that only setEvents changes, so the size and indexes used by the other
     * overrides always match it.
     */
    private val events = mutableListOf<Attachment>()

    override fun getItemId(position: Int): Long {
        // The id comes from the attachment's hashCode, so equal attachments get equal ids.
        return events[position].hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchEventViewHolder {
        return SearchEventViewHolder(
            context,
            LayoutInflater.from(context)
                .inflate(R.layout.item_search_event, parent, false), onSearchEventClickListener
        )
    }

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onBindViewHolder(holder: SearchEventViewHolder, position: Int) {
        holder.bind(events[position])
    }

    fun setEvents(events: List<Attachment>) {
        // Clear followed by addAll copies the given items, so later changes to the caller's list
        // do not show here until the next call.
        this.events.clear()
        this.events.addAll(events)
        notifyDataSetChanged()
    }

    inner class SearchEventViewHolder(
        private val context: Context,
        view: View,
        private val onSearchEventClickListener: OnSearchEventClickListener?
    ) : BaseViewHolder(view) {
        /**
         * Built once per holder with the device locale, giving text such as "05 Mar · 02:30 PM".
         */
        private val dateFormat = SimpleDateFormat("dd MMM · hh:mm a", Locale.getDefault())
        fun bind(event: Attachment) {
            containerView.findViewById<TextView>(R.id.title)?.text = event.title
            var content: String? = event.placeName
            // Without a timestamp the subtitle is just the place name. With one, the timestamp in
            // seconds is multiplied by 1000 to get milliseconds for Date, so 60 becomes 60000.
            event.timestamp?.let {
                val sequence = TextUtils.concat(
                    event.placeName, " · ",
                    dateFormat.format(Date(event.timestamp!! * 1000.toLong()))
                )
                content = sequence?.toString()
            }
            containerView.findViewById<TextView>(R.id.subtitle)?.text = content
            itemView.setOnClickListener {
                onSearchEventClickListener?.onSearchedEventClicked(event)
            }
        }
    }
}
