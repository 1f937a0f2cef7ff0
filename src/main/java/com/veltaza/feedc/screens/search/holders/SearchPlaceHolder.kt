/*
 * Binds a place search row: title, optional subtitle, and a location icon padded 14 dp on each
 * side. Row taps are sent to the optional listener along with the model.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.screens.search.OnSearchResultClickListener

class SearchPlaceHolder(
    private val context: Context,
    view: View,
    private val onSearchResultClickListener: OnSearchResultClickListener?
) : BaseViewHolder(view) {

    private val resources = context.resources

    fun bind(model: SearchResult?) {
        containerView.findViewById<TextView>(R.id.title)?.text = model?.title
        // The == true test is false for a null model, a null subtitle or an empty subtitle, so all
        // three hide the subtitle.
        if (model?.subtitle?.isNotEmpty() == true) {
            containerView.findViewById<TextView>(R.id.subtitle)?.visible()
            containerView.findViewById<TextView>(R.id.subtitle)?.text = model.subtitle
        } else {
            containerView.findViewById<TextView>(R.id.subtitle)?.gone()
        }

        // The dp2px result is truncated to Int, and the padding is set again on each bind.
        containerView.findViewById<ImageView>(R.id.image)?.setPadding(
            resources.dp2px(14f).toInt(),
            resources.dp2px(14f).toInt(),
            resources.dp2px(14f).toInt(), resources.dp2px(14f).toInt()
        )
        containerView.findViewById<ImageView>(R.id.image)
            ?.setImageResource(R.drawable.ic_location)

        // The listener may receive a null model when the row was bound with null.
        itemView.setOnClickListener {
            onSearchResultClickListener?.onSearchPlaceClicked(model)
        }
    }
}
