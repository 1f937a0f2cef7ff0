/*
 * Shows a list of poll cards, each sized from the screen width and bound to a WidgetPollModel.
 * setPolls replaces the whole list and redraws it. Item ids come from each model's hashCode, so
 * equal models share an id.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.models.WidgetPollModel
import com.veltaza.feedc.screens.feed.new_api.holders.PollWidgetItemHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPollWidgetClickListener

class PollWidgetItemAdapter(private val context: Context,
                            private val onPollWidgetClickListener: OnPollWidgetClickListener?) : BaseRecyclerAdapter<PollWidgetItemHolder>(context) {
    private val polls: MutableList<WidgetPollModel> = mutableListOf()

    override fun getItemId(position: Int): Long {
        return polls[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return polls.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PollWidgetItemHolder {
        val holder = PollWidgetItemHolder(inflateViewByID(R.layout.item_feed_poll_item, parent), context, onPollWidgetClickListener)
        // Each card is the screen width minus 96dp. For example, 1080px at density 3 gives 1080 −
        // 288 = 792px.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(getScreenWidth() - dp2px(context.resources, 96f), RecyclerView.LayoutParams.WRAP_CONTENT)
        return holder
    }

    override fun onBindViewHolder(holder: PollWidgetItemHolder, position: Int) {
        holder.bind(polls[position])
        (holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            rightMargin = dp2px(context.resources, 8f)
            // Every card gets an 8dp right margin. Only the first card adds a left margin three
            // times that (24dp); the others reset it to 0 because holders are reused.
            leftMargin = if (position == 0) rightMargin * 3 else 0
        }
    }

    /**
     * Copies the elements into its own list, so later changes to the caller's list don't show
     * until setPolls is called again.
     */
    fun setPolls(polls: List<WidgetPollModel>) {
        this.polls.clear()
        this.polls.addAll(polls)
        notifyDataSetChanged()
    }
}
