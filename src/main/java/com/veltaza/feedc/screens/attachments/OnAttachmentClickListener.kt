/*
 * Declares the callbacks for attachment taps: media items with their list and position, locations,
 * links, and the more tile's url.
 */
package com.veltaza.feedc.screens.attachments

import android.view.View
import com.veltaza.feedc.models.Attachment

interface OnAttachmentClickListener {
    fun onMediaAttachmentClicked(type: String, itemView: View?, attachments: List<Attachment>?, position: Int)
    fun onLocationAttachmentClicked(attachment: Attachment?)
    fun onLinkAttachmentClicked(url: String?, title: String?)
    fun onMoreButtonClicked(url: String?)
}
