package com.veltaza.feedc.screens.feed.new_api.holders

import android.view.View
import android.widget.ProgressBar
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.visible

/**
 * The "loading more" row at the end of a list: its spinner shows while the next page loads; the
 * adapters remove the row when loading ends.
 */
class FooterHolder(view: View) : BaseViewHolder(view) {

    fun bind() {
        // A recycled row may have had its spinner hidden.
        (containerView.findViewById<ProgressBar>(R.id.loader) ?: containerView as? ProgressBar)?.visible()
    }
}
