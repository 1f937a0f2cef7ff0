/*
 * Binds a section header in search results: title, formatted result count and a view-all link that
 * reports the section's tabHeaderIndex to the optional listener.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.view.View
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.models.SearchModel
import com.veltaza.feedc.screens.search.OnSearchResultClickListener

class SearchHeaderHolder(
    private val context: Context,
    view: View,
    private val onSearchResultClickListener: OnSearchResultClickListener?
) : BaseViewHolder(view) {

    /**
     * The model must be non-null, unlike the other holders' bind methods. The click listener is
     * replaced on each bind, so it carries the current model's index.
     */
    fun bind(model: SearchModel) {
        containerView.findViewById<TextView>(R.id.title)?.text = model.title
        containerView.findViewById<TextView>(R.id.subtitle)?.text =
            model.resultCount.bigNumberFormat()
        containerView.findViewById<TextView>(R.id.view_all)?.text = K.string.viewAll()
        containerView.findViewById<TextView>(R.id.view_all)?.setOnClickListener {
            onSearchResultClickListener?.onViewAllClicked(model.tabHeaderIndex)
        }
    }
}
