/*
 * Binds the "user is typing" row in a chat: the sender's avatar pops in and the dilating dots
 * start. The avatar address comes from the presenter by the message's user id.
 */
package com.veltaza.feedc.screens.chat.chat.adapter

import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.chat.chat.ChatPresenter
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar
import kotlinx.android.extensions.LayoutContainer

class TypingHolder(private var presenter: ChatPresenter?, override val containerView: View) :
    BaseViewHolder(containerView), LayoutContainer {

    /**
     * Getter runs findViewById on every access, so each call in bind does its own lookup.
     */
    private val ivAvatar: SelectableRoundedImageView?
        get() = containerView.findViewById(R.id.iv_avatar)

    private val typing: DilatingDotsProgressBar?
        get() = containerView.findViewById(R.id.typing)

    fun bind(message: Message?) {
        // Scale is reset to zero before the animation, so every bind, including on a recycled row,
        // replays the 200 ms grow to full size.
        ivAvatar?.scaleX = 0f
        ivAvatar?.scaleY = 0f
        ivAvatar?.animate()?.scaleY(1f)?.scaleX(1f)?.setDuration(200)?.start()
        // A null presenter or message yields a null photo, which is passed to loadAvatar as is.
        ImageUtils.loadAvatar(ivAvatar, presenter?.getUserPhoto(message?.userID))

        typing?.showNow()
    }
}
