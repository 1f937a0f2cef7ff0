/*
 * Shows a feed cell's title in a single label view.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.FeedCell

class FeedLabelHolder(itemView: View) : BaseViewHolder(itemView) {

    fun bind(postcell: FeedCell?) {
        // The label is looked up on every bind rather than cached, and the safe call skips binding
        // if the layout lacks it.
        containerView.findViewById<AppCompatTextView>(R.id.label)?.setTextAsync(postcell?.title)
    }
}
