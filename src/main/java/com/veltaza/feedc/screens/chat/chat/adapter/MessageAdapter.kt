/*
 * Backs a chat RecyclerView with one mutable list of Message objects, newest at index 0 and older
 * pages appended at the end. The footer, chat-invite and typing rows are also Message objects,
 * marked by a negative id equal to their view type. getItemViewType checks those ids first and
 * only then the first attachment's type. onBindViewHolder compares each row with the next, older
 * row to decide the date header and avatar. The list must change only through these methods, so
 * that each notify call matches the index actually changed.
 */
package com.veltaza.feedc.screens.chat.chat.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.attachments.OnAttachmentClickListener
import com.veltaza.feedc.screens.chat.chat.ChatPresenter
import com.veltaza.feedc.screens.chat.listeners.AudioMessageListener
import com.veltaza.feedc.screens.chat.listeners.OnChatInviteClickListener
import com.veltaza.feedc.screens.chat.listeners.OnMessageClickListener
import com.veltaza.feedc.screens.feed.new_api.holders.FooterHolder
import com.veltaza.feedc.utils.DateUtils

/**
 * The presenter and listeners are held only to be passed to holders in onCreateViewHolder.
 */
class MessageAdapter(
        context: Context,
        private var presenter: ChatPresenter?,
        private var onChatInviteClickListener: OnChatInviteClickListener,
        private var onMessageClickListener: OnMessageClickListener,
        private var onAttachmentClickListener: OnAttachmentClickListener?,
        private var onAudioMessageListener: AudioMessageListener?
) : BaseRecyclerAdapter<BaseViewHolder>(context) {

    // View types; the negative ids of footer, invite and typing items are also used as placeholder message ids
    companion object {
        /**
         * Values must stay distinct, because onCreateViewHolder maps each back to a single holder
         * and sends every unmatched type to FooterHolder.
         */
        var MESSAGE = -11
            private set
        var MEDIA = -22
            private set
        var AUDIO = -55
            private set
        var TYPING = -66
            private set
        var ITEM_FOOTER = -33
            private set
        var ITEM_ACCEPT = -44
            private set
        var LINK = -77
            private set
    }

    private var context: Context = context
    /**
     * Index 0 is the newest message, or the invite row when one exists; the footer, when added,
     * sits at the end below the oldest message.
     */
    private var messages: MutableList<Message>? = null
    /**
     * Cached index only; removeFooter searches for the footer again because inserts at the front
     * shift it.
     */
    private var footerPosition: Int = 0
    private var isFooterAdded = false
    /**
     * Shared by every AttachmentsMessageHolder so their nested views can be reused across rows.
     */
    private val attachmentsViewPool = RecyclerView.RecycledViewPool()

    var isGroupChat: Boolean = false

    init {
        messages = ArrayList()
    }

    /**
     * The id comes from Message.hashCode, so two messages with equal hashes get the same item id.
     */
    override fun getItemId(position: Int): Long {
        return messages?.get(position)?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    /**
     * Needs more than one item. For example, with 5 items the footer is appended at index 5 and
     * footerPosition becomes 6 - 1 = 5.
     */
    fun addFooter() {
        if (!isFooterAdded && itemCount > 1) {
            messages?.add(Message().apply { id = ITEM_FOOTER.toLong() })
            footerPosition = itemCount - 1
            notifyItemInserted(footerPosition)
            isFooterAdded = true
        }
    }

    fun removeFooter() {
        if (!isFooterAdded) return
        try {
            // If no footer id is found, indexOfFirst gives -1 and removeAt throws; the catch
            // absorbs it and finally still clears the flag.
            footerPosition = messages?.indexOfFirst { it.id == ITEM_FOOTER.toLong() } ?: footerPosition
            messages?.removeAt(footerPosition)
            notifyItemRemoved(footerPosition)
        } catch (e: IndexOutOfBoundsException) {
        } finally {
            isFooterAdded = false
        }
    }

    /**
     * A null userId or an existing typing row for the same user adds nothing. addNewMessage then
     * removes any other user's typing row, so at most one typing row remains.
     */
    fun addTyping(userId: Long?) {
        var isExist = false
        messages?.forEach {
            if (it.id != null && it.id == TYPING.toLong()) {
                if (it.userID == userId) {
                    isExist = true
                }
            }
        }

        if (!isExist && userId != null) {
            addNewMessage(Message().apply {
                id = TYPING.toLong()
                this.userID = userId
            })
        }
    }

    fun removeTyping(userId: Long?) {
        messages?.forEach { message ->
            if (message.id != null && message.id == TYPING.toLong()) {
                if (message.userID == userId) {
                    // The index is taken before removal because it is gone once the message is
                    // removed. The return ends the whole method, so iteration does not continue
                    // over the changed list.
                    messages?.let { notifyItemRemoved(it.indexOf(message)) }
                    messages?.remove(message)
                    return
                }
            }
        }
    }

    /**
     * With reset, rows with a null id and rows whose state is the lowercase FAILED name are kept
     * and everything else is dropped, the footer included, which is why its flag is cleared.
     */
    fun addMessages(newMessages: List<Message>, reset: Boolean) {
        if (reset) {
            messages?.removeAll {
                it.id != null && it.state != Message.MessageState.FAILED.toString().toLowerCase()
            }
            isFooterAdded = false
        }
        // The page is reversed and appended at the older end. For example, with 10 rows and 5 new
        // ones, the count becomes 15 and rows 10 to 14 are reported inserted.
        messages?.addAll(newMessages.asReversed())
        if (reset) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(itemCount - newMessages.size, newMessages.size)
        }
    }

    /**
     * Only the text is copied, and each row with a matching id is rebound.
     */
    fun updateMessage(newMessage: Message) {
        messages?.forEach { message ->
            if (message.id == newMessage.id) {
                messages?.indexOf(message)?.let {
                    message.text = newMessage.text
                    notifyItemChanged(it)
                }
            }
        }
    }

    fun addNewMessage(message: Message) {
        var isAdd = true
        // Keeps the invite row on top by inserting below it.
        val firstPosition = if (messages?.firstOrNull { it.id == ITEM_ACCEPT.toLong() } != null) {
            1
        } else {
            0
        }

        // A row with the same tempId is swapped for the incoming message in place instead of
        // inserted. Its change is posted 200 ms later on the main looper.
        if (message.tempId != null) {
            messages?.forEach {
                if (it.tempId == message.tempId) {
                    messages?.indexOf(it)
                            ?.let {
                                messages?.set(it, message)
                                Handler(Looper.getMainLooper()).postDelayed({ notifyItemChanged(it) }, 200)
                            }
                    isAdd = false
                }
            }
        }

        // Only the first typing item is handled: the sender's own one is replaced, another user's one is dropped
        for (typing in messages ?: ArrayList<Message>()) {
            if (typing.id != null && typing.id == TYPING.toLong()) {
                val index = messages?.indexOf(typing)
                if (typing.userID == message.userID) {
                    if (index != null) {
                        messages?.set(index, message)
                        notifyItemChanged(index)
                        isAdd = false
                    }
                } else {
                    messages?.remove(typing)
                    if (index != null) {
                        notifyItemRemoved(index)
                    }
                }
                break
            }
        }

        // The previous newest row moves to firstPosition + 1 and is rebound, because isMe is
        // computed only for position 0.
        if (isAdd) {
            messages?.add(firstPosition, message)
            notifyItemInserted(firstPosition)
            if (firstPosition + 1 < itemCount) {
                notifyItemChanged(firstPosition + 1)
            }
        }
    }

    fun removeMessage(message: Message) {
        val messageIterator = messages?.iterator()
        while (messageIterator?.hasNext() == true) {
            messageIterator.next().let {
                // Rows without an id are matched by text, sender, chat and timestamp; rows with an
                // id are matched by id alone.
                if ((it.id == null && it.text == message.text
                                && message.userID == it.userID
                                && message.chatID == it.chatID
                                && message.timestamp == it.timestamp) ||
                        (it.id != null && it.id == message.id)) {
                    val index = messages?.indexOf(it)
                    messageIterator.remove()
                    if (index != null) {
                        // The newer neighbour at index - 1 is rebound because its header and
                        // avatar depend on the row that followed it.
                        if (index - 1 >= 0) {
                            notifyItemChanged(index - 1)
                        }
                        notifyItemRemoved(index)
                    }
                }
            }
        }
    }

    fun getLastMessageId(): Long? {
        // Null ids count as 0 when comparing. An empty list gives null, and so does a list where
        // every id is null.
        return messages?.maxByOrNull { it.id ?: 0 }?.id
    }

    /**
     * Every row with the given id is set to "read". The result is true only if such a row belongs
     * to the user id stored in SharedPreferenceManager.
     */
    fun setMessageRead(readMessageId: Long): Boolean {
        var isMessage = false
        messages?.forEach {
            if (it.id != null && it.id == readMessageId) {
                it.state = "read"
                if (it.userID != null && it.userID == context?.let { SharedPreferenceManager.getUserId() }) {
                    isMessage = true
                }
            }
        }

        return isMessage
    }

    /**
     * Inserts unconditionally, so calling it twice leaves two invite rows.
     */
    fun addAcceptChatDialog(title: String?) {
        messages?.add(0, Message().apply {
            id = ITEM_ACCEPT.toLong()
            text = title
        })
        notifyItemInserted(0)
    }

    /**
     * Expects the invite row at index 0, where addAcceptChatDialog puts it.
     */
    fun removeAcceptChatDialog() {
        messages?.firstOrNull { it.id == ITEM_ACCEPT.toLong() }?.let {
            messages?.remove(it)
        }
        notifyItemRemoved(0)
    }

    /**
     * Returns the index of the first row with this id; a null messageId matches the first row
     * whose id is null.
     */
    fun getMessagePosition(messageId: Long?): Int? {
        (messages ?: ArrayList()).firstOrNull { it.id == messageId }?.let {
            return messages?.indexOf(it)
        }

        return null
    }

    /**
     * Only the first media attachment is checked and reset to not playing.
     */
    fun stopAllVoices() {
        messages?.forEach { message ->
            if (!message.mediaAttachments.isNullOrEmpty()
                    && message.mediaAttachments?.get(0)?.type == MediaType.AUDIO.name.toLowerCase()) {
                message.mediaAttachments?.get(0)?.isPlaying = false
                messages?.let { notifyItemChanged(it.indexOf(message)) }
            }
        }
    }

    /**
     * Finds the row by message id and rebinds it.
     */
    fun notifyListeninig(message: Message?) {
        val listened = messages?.firstOrNull { it.id == message?.id }
        messages?.indexOf(listened)?.let { notifyItemChanged(it) }
    }

    override fun getItemCount(): Int {
        return messages?.size ?: 0
    }

    /**
     * Placeholder ids are checked before attachments. After that the first attachment's type is
     * compared with the lowercase enum names, and any other attachment type gives MEDIA.
     */
    override fun getItemViewType(position: Int): Int {
        if (this.context == null) {
            return ITEM_FOOTER
        }

        val message = messages?.get(position)

        if (message?.id != null && message.id == ITEM_FOOTER.toLong()) {
            return ITEM_FOOTER
        } else if (message?.id != null && message.id == ITEM_ACCEPT.toLong()) {
            return ITEM_ACCEPT
        } else if (message?.id != null && message.id == TYPING.toLong()) {
            return TYPING
        } else if (message?.attachments != null && message.attachments?.isNotEmpty() == true) {
            return if (message.attachments?.get(0)?.type == MediaType.AUDIO.name.toLowerCase()) {
                AUDIO
            } else if (message.attachments?.get(0)?.type == MediaType.LINK.name.toLowerCase()) {
                LINK
            } else {
                MEDIA
            }
        } else {
            return MESSAGE
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        var isDateChange = true
        // The neighbour at position + 1 is the older message. The last row has none, so it keeps
        // the header.
        if (position < itemCount - 1) {
            // Timestamps are in seconds and are multiplied by 1000 for the date checks, e.g.
            // 1700000000 becomes 1700000000000 ms.
            isDateChange = !DateUtils.isEqualDates(
                    (messages?.get(position)?.timestamp ?: 0) * 1000,
                    (messages?.get(position + 1)?.timestamp ?: 0) * 1000)
        }
        val header = if (!isDateChange) {
            null
        } else {
            DateUtils.getFeedHeaderDate((messages?.get(position)?.timestamp ?: 0) * 1000) + " " +
                    DateUtils.getChatTimeString((messages?.get(position)?.timestamp ?: 0) * 1000)
        }

        // The avatar is hidden only when the row has no header, the older neighbour is from the
        // same sender and both fall in the same hour.
        val isAvatarNeeded =
                if ((position != itemCount - 1 && header == null) && (messages?.get(position)?.userID == messages?.get(position + 1)?.userID)) {
                    !DateUtils.isEqualHour((messages?.get(position)?.timestamp ?: 0) * 1000L, (messages?.get(position + 1)?.timestamp
                            ?: 0) * 1000L)
                } else true

        // Only the row at position 0 can be marked as the current user's.
        val isMe = position == 0 && context != null && messages?.get(position)?.userID == SharedPreferenceManager.getUserId()

        when (holder) {
            is BaseMessageHolder -> {
                holder.bind(
                        messages?.get(position),
                        header,
                        isMe,
                        isAvatarNeeded,
                        isGroupChat)
            }

            is AcceptChatHolder -> {
                holder.bind(messages?.get(position))
            }

            is TypingHolder -> {
                holder.bind(messages?.get(position))
            }
        }
    }

    /**
     * Each holder gets the same context and presenter. ITEM_FOOTER and any unmatched view type
     * fall to the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            TYPING -> TypingHolder(presenter,
                    LayoutInflater.from(context).inflate(R.layout.item_message_typing, parent, false))

            MEDIA, LINK -> {
                AttachmentsMessageHolder(context,
                        LayoutInflater.from(context).inflate(R.layout.item_message_attachments, parent, false),
                        presenter,
                        onAttachmentClickListener,
                        onMessageClickListener,
                        attachmentsViewPool)
            }

            AUDIO -> {
                AudioMessageHolder(this.context,
                        LayoutInflater.from(context).inflate(R.layout.item_message_audio, parent, false),
                        presenter,
                        onAudioMessageListener,
                        onMessageClickListener)
            }

            MESSAGE -> {
                TextMessageHolder(context,
                        LayoutInflater.from(context).inflate(R.layout.item_message_text, parent, false),
                        presenter,
                        onMessageClickListener)
            }

            ITEM_ACCEPT -> {
                AcceptChatHolder(onChatInviteClickListener,
                        LayoutInflater.from(context).inflate(R.layout.item_message_accept, parent, false))
            }

            else -> {
                FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false))
            }
        }
    }

}
