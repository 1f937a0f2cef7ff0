/*
 * Shows trending hashtags in holders that receive the click listener directly. The list is
 * replaced wholesale through setAll or emptied through clear. Each item is half the screen width
 * minus 48dp wide.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.screens.feed.new_api.holders.TrandingHashtagHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnHashtagsGroupClickListener

class TrandingHashtagsAdapter(
    private val context: Context,
    private val onHashtagClickListener: OnHashtagsGroupClickListener?
) : BaseRecyclerAdapter<TrandingHashtagHolder>(context) {

    /**
     * Only setAll and clear change this list, and each one is followed by a full refresh.
     */
    private val hastags: MutableList<Hashtag> = mutableListOf()

    /**
     * The id is the hashtag's hashCode widened to Long, which matters only when stable ids are
     * enabled.
     */
    override fun getItemId(position: Int): Long {
        val model = hastags[position]

        return model.hashCode().toLong()
    }

    fun clear() {
        hastags.clear()
        notifyDataSetChanged()
    }

    fun setAll(dataList: List<Hashtag>) {
        hastags.clear()
        hastags.addAll(dataList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrandingHashtagHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_explore_hashtag, parent, false)
        val holder = TrandingHashtagHolder(context, view, onHashtagClickListener)

        // Half of the width left after 48dp: 936px available on a 1080px, density-3 screen gives
        // 468px per item.
        val itemWidth = ((getScreenWidth() - context.resources.dp2px(48f)) / 2f).toInt()

        // RecyclerView.LayoutParams extends MarginLayoutParams, which lets the cast in
        // onBindViewHolder succeed.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(
            itemWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        return holder
    }

    override fun getItemCount(): Int {
        return hastags.size
    }

    override fun onBindViewHolder(holder: TrandingHashtagHolder, position: Int) {
        holder.bind(hastags[position])

        // Margins are set on every bind because holders are recycled, so a holder reused away from
        // position 0 gets its left margin reset to 0.
        val layoutParams = holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams

        layoutParams?.apply {
            rightMargin = context.resources.dp2px(16f)
            leftMargin = if (position == 0) {
                context.resources.dp2px(24f)
            } else {
                0
            }
        }
    }
}
