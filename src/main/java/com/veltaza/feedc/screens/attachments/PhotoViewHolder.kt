/*
 * Shows one photo attachment. bind loads its url into post_photo and, when a listener exists, a
 * tap reports "Photo" with the full attachment list and this item's position, so the receiver can
 * open the whole set at that index. Recycling clears the image before the base cleanup runs.
 */
package com.veltaza.feedc.screens.attachments

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.utils.ImageUtils

class PhotoViewHolder(
    private val context: Context,
    private val attachmentsParent: AttachmentParentScreen,
    view: View,
    private var onMediaClickListener: OnAttachmentClickListener?
) : BaseMediaViewHolder(context, view) {

    fun bind(
        attachment: Attachment?,
        position: Int,
        itemCount: Int,
        attachments: List<Attachment>,
        cornerRadiusPx: Int = resources.dp2px(6f)
    ) {
        super.bind(position, itemCount, cornerRadiusPx)
        ImageUtils.loadImage(containerView.findViewById(R.id.post_photo), attachment?.url)
        if (onMediaClickListener != null) {
            itemView.setOnClickListener {
                // The position passed is the one given to bind, so attachments must be the list
                // that this position indexes.
                onMediaClickListener?.onMediaAttachmentClicked(
                    "Photo",
                    containerView.findViewById(R.id.post_photo),
                    attachments,
                    position
                )
            }
        }
    }

    override fun onViewHolderRecycled() {
        ImageUtils.clearResources(
            containerView.findViewById(R.id.post_photo)
        )
        super.onViewHolderRecycled()
    }

}
