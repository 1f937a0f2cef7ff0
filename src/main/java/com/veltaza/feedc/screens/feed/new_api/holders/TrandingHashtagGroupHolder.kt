/*
 * Shows a titled horizontal row of trending hashtags. init sets up the list's layout manager and a
 * TrandingHashtagsAdapter once per holder, and bind hands the adapter the cell's hashtags. The
 * scroll position is saved on recycle and restored on the next bind. Starting a drag sends a
 * hashtag-widget scroll analytics event with the names of the bound hashtags.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.os.Parcelable
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.screens.feed.new_api.adapters.TrandingHashtagsAdapter
import com.veltaza.feedc.screens.feed.new_api.listeners.OnHashtagsGroupClickListener

class TrandingHashtagGroupHolder(
        private val context: Context,
        override val containerView: View,
        private val hashtagClickListener: OnHashtagsGroupClickListener?)
    : BaseViewHolder(containerView) {

    /**
     * Saved layout-manager state. It is per holder, so it is applied to whichever cell this holder
     * binds next, and then cleared.
     */
    private var state: Parcelable? = null

    init {
        containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.layoutManager = LinearLayoutManager(context,
            LinearLayoutManager.HORIZONTAL, false)
        containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.setHasFixedSize(true)
        containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.adapter = TrandingHashtagsAdapter(context, hashtagClickListener)
    }

    fun bind(cell: FeedCell?) {
        containerView.findViewById<AppCompatTextView>(R.id.feed_widget_title)?.visible()
        containerView.findViewById<AppCompatTextView>(R.id.feed_widget_title)?.setTextAsync(cell?.title)
        containerView.findViewById<AppCompatTextView>(R.id.feed_widget_subtitle)?.gone()
        // A null cell or null hashtags gives an empty list, which empties the adapter.
        val hashtags = cell?.hashtags ?: listOf()

        (containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.adapter as? TrandingHashtagsAdapter)?.setAll(hashtags)
        // Restored after the adapter has the new list and used only once, so later binds start
        // from the layout's own position.
        state?.let {
            containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.layoutManager?.onRestoreInstanceState(it)
            state = null
        }
        // Clearing first keeps a single listener per holder; otherwise every rebind would add
        // another and send duplicate events.
        containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.clearOnScrollListeners()
        containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only the start of a user drag counts, not flings that settle or scrolls done in
                // code.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    NewAnalyticsManager.sendWidgetInteractionEvent(
                        NewAnalyticsManager.WidgetType.HASHTAG,
                        NewAnalyticsManager.WidgetInteractionType.SCROLL,
                        hashtags.mapNotNull { it.name })
                }
            }
        })

    }

    override fun onViewHolderRecycled() {
        // Saved here so the next bind can put the horizontal scroll position back.
        state = containerView.findViewById<RecyclerView>(R.id.feed_widget_list)?.layoutManager?.onSaveInstanceState()
        super.onViewHolderRecycled()
    }
}
