/*
 * Shows hashtags as grid cells: each holder is inflated from item_explore_hashtag and given the
 * same click listener, and each cell is padded by its column as it is bound. The list is either
 * replaced whole by setHashtags or grown one item at a time by addHashtag, and each call tells
 * RecyclerView what changed.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.Hashtag

class ExploreHashtagAdapter(context: Context, private var onExploreHashtagClickListener: OnExploreHashtagClickListener?)
    : BaseRecyclerAdapter<ExploreHashtagHolder>(context) {

    private var context: Context = context
    private val resources = context.resources
    private val items = mutableListOf<Hashtag>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreHashtagHolder {
        return ExploreHashtagHolder(
            context,
            LayoutInflater.from(context).inflate(R.layout.item_explore_hashtag, parent, false),
            onExploreHashtagClickListener)
    }

    /**
     * Ids come from the hashtag's hashCode, so two equal hashtags get the same id.
     */
    override fun getItemId(position: Int): Long {
        return items[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ExploreHashtagHolder, position: Int) {
        holder.bind(items[position])
        // Both paddings are converted from dp on every bind, so the cells follow the current
        // screen density.
        val tmpTopPadding = dp2px(resources, 16F)
        val tmpMiddlePadding = dp2px(resources, 4F)
        // Even positions sit in the left column, odd ones in the right column
        if (position % 2 == 0)
            // A left cell gets 16dp on top and 4dp at its end, and a right cell gets 4dp at its
            // start, so the two columns are 8dp apart; position 3, for example, is odd and lands
            // on the right.
            holder.itemView.setPaddingRelative(0, tmpTopPadding, tmpMiddlePadding, 0)
        else
            holder.itemView.setPaddingRelative(tmpMiddlePadding, tmpTopPadding, 0, 0)
    }

    fun setHashtags(hashtags: List<Hashtag>) {
        items.clear()
        items.addAll(hashtags)
        notifyDataSetChanged()
    }

    /**
     * The default position appends; a position below 0 or above the current size makes
     * MutableList.add throw.
     */
    fun addHashtag(hashtag: Hashtag, position: Int = itemCount) {
        items.add(position, hashtag)
        notifyItemInserted(position)
    }
}
