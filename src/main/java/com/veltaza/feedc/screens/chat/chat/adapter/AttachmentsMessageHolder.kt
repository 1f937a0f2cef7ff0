package com.veltaza.feedc.screens.chat.chat.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.attachments.AttachmentAdapter
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.attachments.OnAttachmentClickListener
import com.veltaza.feedc.screens.chat.chat.ChatPresenter
import com.veltaza.feedc.screens.chat.listeners.OnMessageClickListener
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager

/**
 * A chat message made of attachments (photos, videos, links, a location), shown as a grid in
 * item_message_attachments: one attachment fills the grid, more share it two per row, and past
 * MAX_SHOWN the last cell shows how many more there are. All attachment messages share one pool
 * of attachment views.
 */
class AttachmentsMessageHolder(
    private val context: Context,
    itemView: View,
    presenter: ChatPresenter?,
    private val onAttachmentClickListener: OnAttachmentClickListener?,
    onMessageClickListener: OnMessageClickListener?,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool
) : BaseMessageHolder(context, itemView, presenter, onMessageClickListener) {

    override fun bind(messageReceived: Message?, date: String?, shouldShowState: Boolean, shouldShowAvatar: Boolean, isGroupChat: Boolean) {
        super.bind(messageReceived, date, shouldShowState, shouldShowAvatar, isGroupChat)
        val attachments = message?.attachments.orEmpty()
        containerView.findViewById<RecyclerView>(R.id.media_list)?.let { list ->
            list.setRecycledViewPool(attachmentsViewPool)
            list.layoutManager = NonScrollbaleSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 2).apply {
                spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup { _ ->
                    if (attachments.size == 1) SpanSize(2, 2) else SpanSize(1, 1)
                }
            }
            list.adapter = AttachmentAdapter(context, AttachmentParentScreen.CHAT, onAttachmentClickListener, MAX_SHOWN).apply {
                setAttachments(attachments)
            }
        }
    }

    companion object {
        private const val MAX_SHOWN = 4
    }
}
