package com.veltaza.feedc.screens.feed.new_api.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.visible

/**
 * The "loading more" row at the end of a list: its spinner shows while the next page loads; the
 * adapters remove the row when loading ends.
 */
class FooterHolder(view: View) : BaseViewHolder(view) {

    fun bind() {
        // A recycled row may have had its spinner hidden.
        (containerView as? ViewGroup)?.let { row ->
            (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<ProgressBar>().forEach { it.visible() }
        }
    }
}
