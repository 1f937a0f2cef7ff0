/*
 * Shows a chat message's text in the bubble view and sends taps and long presses on its tagged
 * parts to the message click listener. Each bind first runs the shared holder setup, then sets the
 * line height, the span-built text and the touch handling, in that order.
 */
package com.veltaza.feedc.screens.chat.chat.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.highLightSocialTags
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.chat.chat.ChatPresenter
import com.veltaza.feedc.screens.chat.listeners.OnMessageClickListener
import com.veltaza.feedc.utils.roundBgText.RoundedBgTextView
import com.veltaza.feedc.utils.ui.LongClickLinkMovementMethod

class TextMessageHolder(
    private val context: Context,
    itemView: View, presenter: ChatPresenter?, private val onMessageClickListener: OnMessageClickListener?
) : BaseMessageHolder(context, itemView, presenter, onMessageClickListener) {

    /**
     * Looked up again on every access, and null when there is no container view or no view with
     * this id.
     */
    private val messageBody: RoundedBgTextView?
        get() = containerView?.findViewById(R.id.message_body)

    override fun bind(messageReceived: Message?, date: String?, shouldShowState: Boolean, shouldShowAvatar: Boolean, isGroupChat: Boolean) {
        super.bind(messageReceived, date, shouldShowState, shouldShowAvatar, isGroupChat)

        // Line height is the text size times 1.5, truncated: a 40px text size gives 60px. It
        // throws if the view is missing.
        TextViewCompat.setLineHeight(messageBody!!, messageBody?.textSize.let { it ?: throw NullPointerException() }.times(1.5f).toInt())

        // The lambdas go to highLightSocialTags in its parameter order. A user tag that does not
        // parse as a Long reaches the listener as null, and a link passes its url as both
        // arguments.
        messageBody?.setText(
            message?.text?.highLightSocialTags(
                context,
                { tag -> onMessageClickListener?.onMessageHashtagClicked(tag) },
                { tag -> },
                { tag -> onMessageClickListener?.onMessageUsertagClicked(tag?.toLongOrNull()) },
                { place -> onMessageClickListener?.onMessagePlaceTagClicked(place) },
                { url -> onMessageClickListener?.onMessageLinkClicked(url, url) },
                { onMessageClickListener?.onMessageLongPressed(message) },
                { onMessageClickListener?.onMessageLongPressed(message) },
                { onMessageClickListener?.onMessageLongPressed(message) },
                { onMessageClickListener?.onMessageLongPressed(message) }
            ),
            TextView.BufferType.SPANNABLE
        )

        // Set again on every bind, after the text, so each rebound bubble uses this movement
        // method for its spans.
        messageBody?.movementMethod = LongClickLinkMovementMethod.getInstance()
    }
}
