/*
 * Binds a link attachment into a media card, showing its domain and title text, an optional
 * preview image and a remove button that passes the link to the caller's callback. Recycling
 * clears the loaded image before the base cleanup runs.
 */
package com.veltaza.feedc.screens.posting.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.utils.ImageUtils

class LinkMediaHolder(private val context: Context, view: View) : BaseMediaViewHolder(context, view) {

    fun bind(attachment: PostLink?, position: Int, itemCount: Int, removeCallback: ((PostLink) -> Unit)? = null) {
        super.bind(position, itemCount, resources.dp2px(10f))
        containerView.findViewById<TextView>(R.id.link)?.text = attachment?.domain
        containerView.findViewById<TextView>(R.id.link_title)?.text = attachment?.title

        // The title's end margin depends on whether a preview shows: 18dp beside a visible image,
        // and 12dp when the image view is gone.
        if (attachment?.image != null) {
            containerView.findViewById<ImageView>(R.id.link_image)?.visible()
            containerView.findViewById<TextView>(R.id.link_title)?.setMarginsDp(endDp = 18f)
            ImageUtils.loadImage(containerView.findViewById(R.id.link_image), attachment.image)
        } else {
            containerView.findViewById<TextView>(R.id.link_title)?.setMarginsDp(endDp = 12f)
            containerView.findViewById<ImageView>(R.id.link_image)?.gone()
        }
        // A null attachment or a null callback makes the click do nothing. The listener is set
        // again on every bind, so it captures the link currently bound.
        containerView.findViewById<CardView>(R.id.clear_photo)?.setOnClickListener { attachment?.let { removeCallback?.invoke(attachment) } }
    }

    override fun onViewHolderRecycled() {
        ImageUtils.clearResources(containerView.findViewById(R.id.link_image))
        super.onViewHolderRecycled()
    }
}
