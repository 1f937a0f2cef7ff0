/*
 * Shows mention search results as rows with a title, a subtitle and an image, and sends taps to an
 * optional listener. The list is refilled through setMentions, which redraws every row. Each view
 * holder fills its row from one Mention and clears the image when the row is recycled.
 */
package com.veltaza.feedc.screens.search.mentions

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.SearchLocationDrawables
import com.veltaza.feedc.utils.ImageUtils
import kotlinx.android.synthetic.main.item_search_mention.*

class SearchMentionAdapter constructor(private val context: Context,
                                       private val onSearchMentionClickListener: OnSearchMentionClickListener?)
    : BaseRecyclerAdapter<SearchMentionAdapter.SearchMentionViewHolder>(context) {

    // The adapter's own list; it is filled only by setMentions.
    private val events = ArrayList<Mention>()

    override fun getItemId(position: Int): Long {
        // Ids come from the mention's hash code, so equal mentions at two positions get the same
        // id.
        return events[position].hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchMentionViewHolder {
        return SearchMentionViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_search_mention, parent, false), onSearchMentionClickListener)
    }

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onBindViewHolder(holder: SearchMentionViewHolder, position: Int) {
        holder.bind(events[position])
    }

    fun setMentions(events: List<Mention>) {
        // The references are copied into the adapter's own list, so later changes to the caller's
        // list do not reach the adapter.
        this.events.clear()
        this.events.addAll(events)
        // The whole data set is marked changed, so every visible row is bound again.
        notifyDataSetChanged()
    }

    inner class SearchMentionViewHolder(private val context: Context,
                                        view: View,
                                        val onSearchMentionClickListener: OnSearchMentionClickListener?) : BaseViewHolder(view) {

        private val resources: Resources = context.resources

        fun bind(mention: Mention?) {
            title?.text = mention?.title
            subtitle?.text = mention?.subtitle
            // A photo always wins. A place with a photo shows the avatar, a place without one gets
            // a location drawable from SearchLocationDrawables, and anything else, including a
            // null mention, gets the placeholder.
            if (mention?.photo != null) {
                ImageUtils.loadAvatar(image, mention?.photo)
            } else if (mention?.type == "place") {
                image?.setImageDrawable(SearchLocationDrawables.getRndLocationDrawable(resources))
            } else {
                image?.setImageResource(R.drawable.image_placeholder)
            }
            // The click handler is set again on every bind, so a recycled holder reports the
            // mention it holds now and not one from an earlier position.
            itemView.setOnClickListener { onSearchMentionClickListener?.onSearchedMentionClicked(mention) }
        }

        override fun onViewHolderRecycled() {
            // The image is cleared before the base class does its own recycling.
            ImageUtils.clearResources(image)
            super.onViewHolderRecycled()
        }

    }

}
