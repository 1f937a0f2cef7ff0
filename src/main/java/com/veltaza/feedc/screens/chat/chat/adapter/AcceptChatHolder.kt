/*
 * Binds a chat-invitation row: it shows the message text highlighted, adds a wants-to-chat phrase
 * after it, and sends Block and Chat button taps to the invite listener given at construction.
 */
package com.veltaza.feedc.screens.chat.chat.adapter

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.highlight
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.chat.listeners.OnChatInviteClickListener

import kotlinx.android.extensions.LayoutContainer

class AcceptChatHolder(
        private var onChatInviteClickListener: OnChatInviteClickListener?,
        override val containerView: View) : BaseViewHolder(containerView), LayoutContainer {

    fun bind(message: Message?) {
        itemView.findViewById<TextView>(R.id.title)?.text = message?.text?.highlight(
          context = itemView.context,
          tagColorResId = R.color.textMain,
          typefaceName = R.font.helvetica_neue_medium)
        // This must run after the text is assigned above, because assigning replaces the text and
        // append adds to the end of it.
        itemView.findViewById<TextView>(R.id.title)?.append(" " + K.string.wantsToChat())
        itemView.findViewById<Button>(R.id.block)?.text = K.string.block()
        // The tap reaches the listener only when it is non-null, so with a null listener the
        // button stays clickable but does nothing.
        itemView.findViewById<Button>(R.id.block)?.setOnClickListener {
            onChatInviteClickListener?.blockChat()
        }
        itemView.findViewById<Button>(R.id.accept)?.text = K.string.chat()
        itemView.findViewById<Button>(R.id.accept)?.setOnClickListener {
            onChatInviteClickListener?.acceptChat()
        }
    }
}
