/*
 * Shows a titled, horizontally scrolling strip of polls with an optional "see more" link.
 * Construction sets up the inner list once, with its layout manager, view pool, adapter and
 * subtitle click. Each bind then pushes the cell's polls into that adapter, restores any scroll
 * position saved when the holder was last recycled, and re-attaches a scroll listener that reports
 * drags to analytics. The state field carries the scroll position from onViewHolderRecycled to the
 * next bind.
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
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.screens.feed.new_api.adapters.PollWidgetItemAdapter
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPollWidgetClickListener

class PollWidgetHolder(view: View, private val context: Context, private val onPollWidgetClickListener: OnPollWidgetClickListener? = null, private val pollWidgetViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()) : BaseViewHolder(view) {

    /**
     * These getters call findViewById on every access, so each use looks the view up again.
     */
    private val feed_widget_list: RecyclerView?
        get() = containerView.findViewById(R.id.feed_widget_list)
    private val feed_widget_title: AppCompatTextView?
        get() = containerView.findViewById(R.id.feed_widget_title)
    private val feed_widget_subtitle: AppCompatTextView?
        get() = containerView.findViewById(R.id.feed_widget_subtitle)

    init {
        // Horizontal and not reversed, so polls run left to right.
        feed_widget_list?.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        feed_widget_list?.setHasFixedSize(true)
        // The pool comes from the caller and defaults to a new one, so holders given the same pool
        // can share recycled poll item views.
        feed_widget_list?.setRecycledViewPool(pollWidgetViewPool)
        // The adapter is created once per holder and kept; bind only replaces its poll list.
        feed_widget_list?.adapter = PollWidgetItemAdapter(context, onPollWidgetClickListener)

        // The click is set once here, and the user can reach it only while bind keeps the subtitle
        // visible.
        feed_widget_subtitle?.setOnClickListener {
            onPollWidgetClickListener?.onPollWidgetSeeMoreClicked()
        }
    }

    fun bind(cell: FeedCell?) {
        feed_widget_title?.visible()
        feed_widget_title?.setTextAsync(cell?.title)
        // A null cell counts as false here, so the subtitle is hidden.
        if (cell?.isShowSeeMore == true) {
            feed_widget_subtitle?.visible()
            val underlineText = K.string.seeMore().underlineText()
            feed_widget_subtitle?.text = underlineText
        } else {
            feed_widget_subtitle?.gone()
        }

        (feed_widget_list?.adapter as? PollWidgetItemAdapter)?.setPolls(cell?.polls.orEmpty())

        // The saved position is applied once and then cleared, so a later bind without a recycle
        // in between keeps the current scroll.
        if (state != null) {
            feed_widget_list?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }

        // Clearing first keeps a single listener, because bind runs again for every reuse and
        // would otherwise stack listeners that each send the same event.
        feed_widget_list?.clearOnScrollListeners()
        feed_widget_list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only the change into the dragging state is reported, so settling and idle
                // transitions after a fling send nothing.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    NewAnalyticsManager.sendWidgetInteractionEvent(NewAnalyticsManager.WidgetType.POLL, NewAnalyticsManager.WidgetInteractionType.SCROLL)
                }
            }
        })
    }

    /**
     * Null until the holder is first recycled, and reset to null by bind once restored.
     */
    private var state: Parcelable? = null

    override fun onViewHolderRecycled() {
        // The inner list's scroll position is captured before the base recycle handling runs.
        state = feed_widget_list?.layoutManager?.onSaveInstanceState()
        super.onViewHolderRecycled()
    }
}
