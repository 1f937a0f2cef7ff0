/*
 * Shows the available share targets as a list of icons, one per item in the list it is given. Each
 * row's click passes that item to the ShareView it was built with, which does the actual sharing.
 * Row ids come from each item's hash code.
 */
package com.veltaza.feedc.screens.share

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.enums.ShareSocialItem

class ShareAdapter(private var context: Context, private var dialog: ShareView?, private val socialNetworks: List<ShareSocialItem>) : BaseRecyclerAdapter<ShareAdapter.ShareHolder>(context) {

    override fun getItemId(position: Int): Long {
        // Each item is a single enum constant, so its hash code gives an id that stays the same
        // for that item during the process.
        return socialNetworks[position].hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareHolder {
        return ShareHolder(context, LayoutInflater.from(context).inflate(R.layout.item_grid_share, parent, false))
    }

    override fun getItemCount(): Int {
        return socialNetworks.size
    }

    override fun onBindViewHolder(holder: ShareHolder, position: Int) {
        holder.bind(socialNetworks[position])
    }

    inner class ShareHolder(private val context: Context, itemView: View) : BaseViewHolder(itemView) {
        private val resources: Resources = context.resources

        fun bind(shareItem: ShareSocialItem) {
            itemView.findViewById<ImageView>(R.id.image)?.setImageDrawable(shareItem.socialImage)
            itemView.setOnClickListener {
                // If no ShareView was passed in, clicking an icon does nothing.
                dialog?.shareToApplication(shareItem)
            }
        }
    }
}
