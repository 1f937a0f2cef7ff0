package com.veltaza.feedc.screens.chat.messenger.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.veltaza.feedc.screens.chat.messenger.MessengerPresenter
import com.veltaza.feedc.screens.chat.messenger.group.ChatPhotoAdapter
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager

import java.util.Collections

import kotlinx.android.extensions.LayoutContainer

class FavoriteChatHolder(private val context: Context, private var presenter: MessengerPresenter?, override val containerView : View) : BaseViewHolder(containerView), LayoutContainer{

    private var chat : Chat? = null
    private val resources = context.resources

    fun bind(chatBinded: Chat?, isEdit : Boolean) {
        this.chat = chatBinded

        // A null chat or a null count counts as zero unread, so the name stays in the normal
        // style.
        if ((chatBinded?.unreadMessagesCount ?: 0) > 0) {
            containerView.findViewById<TextView>(R.id.chat_name)?.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
            containerView.findViewById<TextView>(R.id.chat_name)?.setTextColor(resources.getColor(R.color.textMain))
        }
        else {
            containerView.findViewById<TextView>(R.id.chat_name)?.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.NORMAL)
            containerView.findViewById<TextView>(R.id.chat_name)?.setTextColor(resources.getColor(R.color.textNotActive))
        }
        containerView.findViewById<TextView>(R.id.chat_name)?.text = this.chat?.title

        // Online state is read again on every bind and stored on the chat, so navigateToChat
        // passes the current value.
        this.chat?.isOnline = SocketManager.isOnline(this.chat?.id)

        if (this.chat?.isOnline == true) {
            containerView.findViewById<View>(R.id.online)?.visible()
        }
        else {
            containerView.findViewById<View>(R.id.online)?.gone()
        }

        animateShaking(isEdit)

        handleChatPhoto()

        itemView?.setOnClickListener { navigateToChat() }

        containerView.findViewById<ImageView>(R.id.remove_favorite)?.setOnClickListener { presenter?.removeFavoriteChat(chat?.id) }
    }

    /**
     * Loops while isEdit is true: each end action rotates the opposite way, then calls this again,
     * so the item rocks between 2° and -2° every 100 ms. Passing false resets the rotation and
     * hides the remove button.
     */
    internal fun animateShaking(isEdit : Boolean) {
        if (isEdit) {
            containerView.findViewById<ImageView>(R.id.remove_favorite)?.visible()
            val tiltRight = itemView?.animate()?.setDuration(100)?.rotation(2f)?.withEndAction(object:Runnable {
                override fun run() {
                    itemView?.animate()?.setDuration(100)?.rotation(-2f)?.withEndAction(object:Runnable {
                        override fun run() {
                            animateShaking(isEdit)
                        }
                    })?.start()
                }
            })

            val tiltLeft = itemView?.animate()?.setDuration(100)?.rotation(-2f)?.withEndAction(object:Runnable {
                override fun run() {
                    itemView?.animate()?.setDuration(100)?.rotation(2f)?.withEndAction(object:Runnable {
                        override fun run() {
                            animateShaking(isEdit)
                        }
                    })?.start()
                }
            })
            // Start the shake in a random direction
            val list = arrayListOf(tiltRight, tiltLeft)
            Collections.shuffle(list)
            list[0]?.start()
        }
        else {
            itemView?.animate()?.cancel()
            itemView?.rotation = 0f
            containerView.findViewById<ImageView>(R.id.remove_favorite)?.gone()
        }
    }

    private fun navigateToChat() {
        presenter?.navigateToChat(chat?.id, chat?.isOnline?:false, ChatFragment.FROM_RECENT_CHATS)
    }

    private fun handleChatPhoto() {
        containerView.findViewById<RecyclerView>(R.id.chat_photo)?.apply {
            layoutManager = NonScrollbaleSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 2).apply {
                // The grid has two columns, so one photo fills all of it (2x2), two photos split
                // it into halves (1 column by 2 rows), and three or more take one cell each.
                spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup { position ->
                    when (containerView.findViewById<RecyclerView>(R.id.chat_photo)?.adapter?.itemCount) {
                        1 -> SpanSize(2, 2)
                        2 -> SpanSize(1, 2)
                        else -> SpanSize(1, 1)
                    }
                }
            }
            adapter = ChatPhotoAdapter(context, object:ChatPhotoAdapter.UserClickListener {
                override fun onAvatarClicked(user: UserModel?) {
                    navigateToChat()
                }
            }).apply {
                // The chat's own photo takes priority over any user avatars.
                if (chat?.photo != null) {
                    setUsers(listOf(UserModel().apply { photo = chat?.photo }), 0)
                }
                else if (chat?.type == "1to1") {
                    // A one-to-one chat shows the participant who is not the current user. If
                    // there is none, an empty UserModel is used.
                    setUsers(listOf(chat?.users?.firstOrNull { it.id != SharedPreferenceManager.getUserId() }?: UserModel()), 0)
                }
                else {
                    // The second argument is how many users go beyond four, e.g. 7 users gives 3;
                    // four or fewer gives 0.
                    setUsers(chat?.users?:arrayListOf(), if ((chat?.users?.size?:0) > 4) { chat?.users?.size?.minus(4) ?: 0 } else { 0 })
                }
            }
        }
        containerView.findViewById<RecyclerView>(R.id.chat_photo)?.setSpaceBetweenItems(1f, 1f, 1f, 1f)
    }
}
