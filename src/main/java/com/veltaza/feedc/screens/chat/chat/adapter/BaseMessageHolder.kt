/*
 * Binds one chat message row: an optional header with a date separator, avatar, sender name and
 * relative time, plus a delivery-status chip. bind stores the message and the group-chat flag,
 * fills or collapses the header, and then hands the status to handleStatus. handleStatus picks
 * among failed, sending, sent and read looks. animateChangingState later redraws the status from
 * the stored message. Sender names and photos come from the presenter, and long presses and
 * failed-status clicks go to the listener.
 */
package com.veltaza.feedc.screens.chat.chat.adapter

import android.content.Context
import android.content.res.Resources
import android.view.View

import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.chat.chat.ChatPresenter
import com.veltaza.feedc.screens.chat.listeners.OnMessageClickListener
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_message_base.*

open class BaseMessageHolder(
    private val context: Context,
    override val containerView: View,
    private var presenter: ChatPresenter?,
    private var onMessageClickListener: OnMessageClickListener?
) :
    BaseViewHolder(containerView), LayoutContainer {

    private val resources: Resources = context.resources
    // Holds the last bound message, which the long-press lambda and animateChangingState read
    // later; it stays null until bind runs.
    protected var message: Message? = null
    // Read by handleStatus to decide whether a read message shows the chat friend's photo.
    private var isGroupChat: Boolean = false

    open fun bind(
        messageReceived: Message?,
        date: String?,
        shouldShowState: Boolean,
        shouldShowAvatar: Boolean,
        isGroupChat: Boolean
    ) {
        this.message = messageReceived
        this.isGroupChat = isGroupChat

        if (shouldShowAvatar) {
            if (date != null) {
                message_date?.visible()
                message_date?.text = date
            } else {
                message_date?.gone()
            }
            // Restores the avatar height on every bind, because a recycled holder may still have
            // the height 0 set in the else branch.
            iv_avatar?.setHeightPX(resources.getDimension(R.dimen.avatar_small).toInt())
            message_header?.visible()
            val userFullName = presenter?.getUserFullName(message?.userID)
            tv_name?.text = userFullName
            // The timestamp is multiplied by 1000, so 1700000000 becomes 1700000000000 before it
            // reaches getRelativeTime; a null timestamp becomes 0.
            tv_time?.text = "\u00b7 ${DateUtils.getRelativeTime((message?.timestamp ?: 0L) * 1000)}"
            // Must run after tv_time gets its text, since the name width is derived from the
            // measured time width.
            initNameMaxWidth()
            val userPhoto = presenter?.getUserPhoto(message?.userID)
            ImageUtils.loadAvatar(iv_avatar, userPhoto)
        } else {
            // Collapses the avatar by zeroing its height rather than by changing its visibility.
            iv_avatar?.setHeightPX(0)
            message_header?.gone()
            message_date?.gone()
        }
        handleStatus(message, shouldShowState)
        // The listener is replaced on each bind, and the lambda reads the message property when
        // the click happens.
        itemView.setOnLongClickListener {
            onMessageClickListener?.onMessageLongPressed(message)
            true
        }
    }

    private fun initNameMaxWidth() {
        val screenWidth = getScreenWidth()
        // Measure specs of 0 are UNSPECIFIED, so the view reports the natural width of its text.
        // For example, a 1080 px screen, a 200 px time and a 300 px margin (100 dp at 3x) give a
        // maxWidth of 580.
        tv_time?.measure(0, 0)
        val tvTimeWidth = tv_time?.measuredWidth ?: 0
        val allWidth = screenWidth - tvTimeWidth
        val width = allWidth - resources.dp2px(100f)
        tv_name.maxWidth = width
    }

    fun handleStatus(message: Message?, shouldShowState: Boolean) {
        // A message with no id always shows the failed or sending look, whatever shouldShowState
        // is.
        if (message?.id == null) {
            message_status?.visible()
            cv_status?.visible()
            // State is compared with the lowercase enum name; any other value, null included,
            // falls through to the sending look.
            if (message?.state == Message.MessageState.FAILED.toString().toLowerCase()) {
                message_status?.setTextColor(resources.getColor(R.color.primary))
                cv_status?.setCardBackgroundColor(resources.getColor(R.color.semiRose))
                iv_status?.setImageResource(R.drawable.ic_message_failed)
                message_status?.text = K.string.failedToSendMessage()
                // Only the failed look is clickable; the other branches clear this listener so a
                // recycled row does not keep it.
                message_status?.setOnClickListener {
                    onMessageClickListener?.onMessageFailedClicked(message)
                }
            } else {
                message_status?.setOnClickListener(null)
                message_status?.setTextColor(resources.getColor(R.color.textNotActive))
                message_status?.text = K.string.sending()
                cv_status?.setCardBackgroundColor(resources.getColor(R.color.controlsBackground))
                // A new spinner drawable is built and started on every call to this branch.
                iv_status?.let { statusView ->
                    val drawable = CircularProgressDrawable(context)
                    drawable.setCenterRadius(resources.dp2px(3f).toFloat())
                    drawable.setStrokeWidth(resources.dp2px(1f).toFloat())
                    drawable.setArrowDimensions(
                        resources.dp2px(2f).toFloat(),
                        resources.dp2px(1f).toFloat()
                    )
                    drawable.start()
                    statusView.setImageDrawable(drawable)
                }
            }
        } else {
            // Resets the click listener and text colour a failed look may have left on a recycled
            // row.
            message_status?.setOnClickListener(null)
            message_status?.setTextColor(resources.getColor(R.color.textNotActive))
            if (shouldShowState) {
                message_status?.visible()
                cv_status?.visible()
                // The 4 dp padding is set again because the one-to-one read branch sets it to 0.
                iv_status?.let { statusView ->
                    val padding = resources.dp2px(4f)
                    statusView.setPadding(padding, padding, padding, padding)
                }
                cv_status?.setCardBackgroundColor(resources.getColor(R.color.controlsBackground))
                iv_status?.setImageResource(R.drawable.ic_ok)
                iv_status?.setImageColorResId(R.color.textNotActive)
                if (message?.state == Message.MessageState.SENT.toString().toLowerCase()) {
                    message_status?.text = K.string.sent()
                } else if (message?.state == Message.MessageState.READ.toString().toLowerCase()) {
                    message_status?.text = K.string.read()
                    val chatFriendPhoto = presenter?.getChatFriendPhoto()
                    // The tint from the line above is overridden with transparent for read
                    // messages.
                    iv_status?.setImageColorResId(android.R.color.transparent)
                    // Only one-to-one chats replace the icon with the chat friend's photo.
                    if (!isGroupChat) {
                        iv_status?.setPadding(0, 0, 0, 0)
                        ImageUtils.loadAvatar(iv_status, chatFriendPhoto)
                    }
                }
            } else {
                message_status?.gone()
                cv_status?.gone()
            }
        }
    }

    // Shrinks the status icon, then grows it back and refreshes the shown status.
    fun animateChangingState() {
        iv_status?.animate()
            ?.scaleX(0f)
            ?.scaleY(0f)
            ?.setDuration(100)
            ?.withEndAction {
                iv_status?.animate()
                    ?.scaleX(1f)
                    ?.scaleY(1f)
                    ?.setDuration(100)
                    ?.withEndAction {
                        // Passes true, so the status chip is shown even if the last bind hid it.
                        handleStatus(message, true)
                    }
                    ?.start()
            }
            ?.start()
    }
}
