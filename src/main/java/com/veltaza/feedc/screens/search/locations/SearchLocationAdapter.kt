/*
 * Shows location search results as one flat list. Attachments without an id are drawn as section
 * headers, and all others are drawn as clickable location rows. Each addResults call replaces the
 * whole list. A tap on a location row reports the tapped attachment through
 * OnLocationClickListener.
 */
package com.veltaza.feedc.screens.search.locations

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.SearchLocationDrawables
import com.joooonho.SelectableRoundedImageView
import kotlinx.android.extensions.LayoutContainer

class SearchLocationAdapter(
        private val context: Context,
        private var onLocationClickListener: OnLocationClickListener?
) : BaseRecyclerAdapter<BaseViewHolder>(context) {

    private val items: MutableList<Attachment> = mutableListOf()

    /**
     * Ids come from the attachment's hashCode, not from its position.
     */
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    /**
     * This replaces the list rather than appending to it. clear() empties the list first, so the
     * inserted range always starts at 0: for 5 results, itemCount is 5 after addAll and the range
     * is (0, 5).
     */
    fun addResults(results: List<Attachment>) {
        clear()
        items.addAll(results)
        notifyItemRangeInserted(itemCount - results.size, results.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Any view type other than DIVIDER, LOCATION included, inflates a location row.
        return when (viewType) {
            DIVIDER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_search_section, parent, false)
                DividerHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false)
                LocationsHolder(view)
            }
        }
    }

    override fun getItemCount() = items.size

    // Attachments without an id are section headers
    override fun getItemViewType(position: Int) = if (items[position].id == null) DIVIDER else LOCATION

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // A holder is exactly one of the two types, so only one bind call runs per position.
        if (holder is LocationsHolder) {
            holder.bind(items[position])
        }

        if (holder is DividerHolder) {
            holder.bind(items[position])
        }
    }

    inner class LocationsHolder(override val containerView: View) : BaseViewHolder(containerView), LayoutContainer {

        /**
         * This is cached per holder, not per item, so a recycled holder keeps the random image it
         * was first given whatever attachment it binds next.
         */
        private var imageDrawable: Drawable? = null

        fun bind(attachment: Attachment) {
            itemView.findViewById<TextView?>(R.id.title)?.text = attachment.title
            // Rows are recycled, so this branch has to make the subtitle visible again after a
            // null or empty subtitle hid it on an earlier bind.
            if (attachment.subtitle != null && !attachment.subtitle!!.isEmpty()) {
                itemView.findViewById<TextView?>(R.id.subtitle)?.visible()
                itemView.findViewById<TextView?>(R.id.subtitle)?.text = attachment.subtitle
            } else {
                itemView.findViewById<TextView?>(R.id.subtitle)?.gone()
            }

            if (imageDrawable == null) {
                imageDrawable = SearchLocationDrawables.getRndLocationDrawable(containerView.resources)
            }

            itemView.findViewById<SelectableRoundedImageView?>(R.id.image)?.setImageDrawable(imageDrawable)

            // The listener is replaced on every bind, so it reports the attachment now bound
            // rather than one from an earlier position.
            itemView.setOnClickListener {
                onLocationClickListener?.onLocationClicked(attachment)
            }
        }
    }

    inner class DividerHolder(override val containerView: View) : BaseViewHolder(containerView), LayoutContainer {
        fun bind(attachment: Attachment) {
            itemView.findViewById<TextView?>(R.id.section_name)?.text = attachment.title
        }
    }

    interface OnLocationClickListener {
        fun onLocationClicked(attachment: Attachment)
    }

    companion object {
        /**
         * Both view types are negative; which one a position gets depends only on whether its
         * attachment's id is null.
         */
        const val LOCATION = -1
        const val DIVIDER = -2
    }
}
