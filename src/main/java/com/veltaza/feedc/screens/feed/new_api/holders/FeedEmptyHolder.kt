/*
 * Shows an empty-feed placeholder with the cell's message text and an optional image, toggling the
 * image's visibility on each bind.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.FeedCell

class FeedEmptyHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Both views are looked up once when the holder is built and stay nullable, so a layout
     * without either view only skips that part of binding.
     */
    private val tvMessage: TextView? = itemView.findViewById(R.id.tv_infinityFeed_emptyMassage)
    private val ivEmptyImageView: ImageView? = itemView.findViewById(R.id.iv_infinityFeed_emptyImage)

    fun bind(postcell: FeedCell?) {
        // A null cell or a null message sets the text to an empty string, so a reused row never
        // keeps an earlier message.
        tvMessage?.text = postcell?.emptyMessage
                ?: ""

        // A zero resource ID or a null cell hides the image.
        if (postcell == null || postcell.emptyImageResID == 0) {
            ivEmptyImageView?.gone()
        } else {
            ivEmptyImageView?.visible()
            ivEmptyImageView?.setImageResource(postcell?.emptyImageResID
                    ?: throw NullPointerException())
        }

    }
}
