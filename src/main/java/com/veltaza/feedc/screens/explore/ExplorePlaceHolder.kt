/*
 * Binds a place Attachment into a title and an optional subtitle, and sends clicks on the
 * explore_place layout to the listener along with the bound place.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment

class ExplorePlaceHolder(private val context: Context, view: View, private var onExplorePlaceClickListener: OnExplorePlaceClickListener?)
    : BaseViewHolder(view) {

    private val resources = context.resources
    private var imageDrawable: Drawable? = null

    fun bind(place: Attachment?) {
        // A null place or a null title leaves the title empty.
        containerView?.findViewById<TextView>(R.id.title)?.text = place?.title

        // The subtitle is shown and hidden in each bind because the holder is reused, and a reused
        // holder may have hidden it earlier.
        if (place?.subtitle != null) {
            containerView?.findViewById<TextView>(R.id.subtitle)?.visible()
            containerView?.findViewById<TextView>(R.id.subtitle)?.text = place.subtitle
        } else
            containerView?.findViewById<TextView>(R.id.subtitle)?.gone()

        // The click is taken on the explore_place layout and not on itemView; the place passed on
        // may be null.
        containerView?.findViewById<LinearLayout>(R.id.explore_place)?.setOnClickListener {
            onExplorePlaceClickListener?.onExplorePlaceClicked(place)
        }
    }
}
