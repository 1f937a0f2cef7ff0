package com.veltaza.feedc.screens.feed.new_api.media

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.utils.ImageUtils

class FeedLinkViewHolder(private val context: Context, private val attachmentsParent: AttachmentParentScreen, view: View, private var onAttachmentClickListener: OnFeedAttachmentClickListener?) : BaseMediaViewHolder(context, view) {

    fun bind(attachments: List<PostLink>, postID: String, position: Int, itemCount: Int, leftRightMargin: Int) {
        super.bind(position, itemCount, leftRightMargin)

        // getOrNull means an out-of-range position gives null, which leaves title and domain empty
        // and shows the placeholder icon instead of throwing.
        val link = attachments.getOrNull(position)

        containerView.findViewById<TextView>(R.id.link_title)?.text = link?.title
        containerView.findViewById<TextView>(R.id.link)?.text = link?.domain

        // Both branches set every view, because a reused holder still shows the state of the
        // previous link.
        if (link?.image != null) {
            containerView.findViewById<ImageView>(R.id.empty_link_icon)?.invisible()
            containerView.findViewById<ImageView>(R.id.link_image)?.visible()
            // With the image shown the title keeps an 18dp end margin; with only the icon, 12dp.
            containerView.findViewById<TextView>(R.id.link_title)?.setMarginsDp(endDp = 18f)
            ImageUtils.loadImage(containerView.findViewById<ImageView>(R.id.link_image), link.image)
        } else {
            containerView.findViewById<ImageView>(R.id.empty_link_icon)?.visible()
            containerView.findViewById<TextView>(R.id.link_title)?.setMarginsDp(endDp = 12f)
            containerView.findViewById<ImageView>(R.id.link_image)?.gone()
        }

        // The handler reads the field again with ?. because it is a var and may change after
        // binding.
        if (onAttachmentClickListener != null) {
            containerView.findViewById<CardView>(R.id.link_container)?.setOnClickListener {
                onAttachmentClickListener?.onFeedMediaAttachmentClicked(attachments, position, postID, itemView)
            }
        }
    }


    override fun onViewHolderRecycled() {
        // Releases the link image before the base class finishes recycling.
        ImageUtils.clearResources(containerView.findViewById<ImageView>(R.id.link_image))
        super.onViewHolderRecycled()
    }
}
