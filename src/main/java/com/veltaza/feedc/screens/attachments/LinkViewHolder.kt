/*
 * Binds a link attachment into a card that shows its domain and preview image, with a placeholder
 * icon when there is no image. When there is no URL, the card is hidden. A tap reports the URL and
 * a title to the click listener, and recycling clears the loaded preview.
 */
package com.veltaza.feedc.screens.attachments

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.utils.ImageUtils

class LinkViewHolder(
    private val context: Context,
    private val attachmentsParent: AttachmentParentScreen,
    view: View,
    private var onAttachmentClickListener: OnAttachmentClickListener?
) :
    BaseMediaViewHolder(context, view) {

    fun bind(
        attachment: Attachment?,
        position: Int,
        itemCount: Int,
        cornerRadiusPx: Int = dp2px(resources, 6f)
    ) {
        super.bind(position, itemCount, cornerRadiusPx)

        // With no URL, the whole card is set to gone rather than invisible, so it takes no space.
        if (attachment?.url != null) {

            containerView.findViewById<CardView>(R.id.link_container)?.visible()

            containerView.findViewById<TextView>(R.id.link)?.text = attachment.domain

            if (attachment.image != null) {
                // Each branch sets the placeholder's visibility explicitly, because a reused
                // holder may still carry the previous link's state.
                containerView.findViewById<ImageView>(R.id.empty_link_icon)?.invisible()
                ImageUtils.loadImage(
                    containerView.findViewById<ImageView>(R.id.link_image),
                    attachment.image
                )
            } else {
                containerView.findViewById<ImageView>(R.id.empty_link_icon)?.visible()
            }
        } else {
            containerView.findViewById<CardView>(R.id.link_container)?.gone()
        }

        // The click handler is attached only if a listener exists at bind time, and the lambda
        // captures the attachment from this bind.
        if (onAttachmentClickListener != null) {

            containerView.findViewById<CardView>(R.id.link_container)?.setOnClickListener {
                var title = attachment?.title
                // A null or empty title falls back to the URL, so a link without a title reports
                // its URL as both arguments.
                if (TextUtils.isEmpty(title))
                    title = attachment?.url
                onAttachmentClickListener?.onLinkAttachmentClicked(attachment?.url, title)
            }

        }

    }

    override fun onViewHolderRecycled() {
        // Frees the preview image load before the base class handles recycling.
        ImageUtils.clearResources(containerView.findViewById<ImageView>(R.id.link_image))
        super.onViewHolderRecycled()
    }
}
