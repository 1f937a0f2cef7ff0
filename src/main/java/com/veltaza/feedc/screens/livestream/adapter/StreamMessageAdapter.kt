package com.veltaza.feedc.screens.livestream.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.highlight
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

import java.util.Timer
import java.util.TimerTask

/**
 * The Adapter for messages recycler view in live stream screens.
 */
class StreamMessageAdapter(private val context: Context) : HoldersAdapter<StreamMessageAdapter.StreamMessageHolder>(context) {

    private val items = arrayListOf<StreamMessage>()
    private var timer: Timer = Timer()

    /**
     * TimerTask runs on the timer's own thread, so holder views are only touched from the main
     * looper. The first refresh happens 30 s after creation.
     */
    init {
        // Refresh relative message times every 30 seconds on the main thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    for (holder in holders) {
                        (holder as? StreamMessageHolder)?.updateDate()
                    }
                }
            }
        }, 30000L, 30000L)
    }

    // The list is gone (the screen's view is destroyed or the adapter replaced), so the time
    // refresh ends with it.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        timer.cancel()
    }

    /**
     * Items with equal hash codes get the same id.
     */
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    /**
     * Add new item at first position in messages list.
     *
     * @param item [StreamMessage] for adding.
     */
    fun addItem(item: StreamMessage) {
        // The list is newest-first, so new messages go to index 0.
        items.add(0, item)
        notifyItemInserted(0)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamMessageHolder {
        return StreamMessageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stream_chat_message, parent, false))
    }

    override fun onBindViewHolder(holder: StreamMessageHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]
        holder.bind(item)
    }

    /**
     * Add new message. Local messages without id that have the same tempId are replaced by
     * [message]; if none is found, [message] is added at first position.
     *
     * @param message new [StreamMessage] object for adding.
     */
    fun addNewMessage(message: StreamMessage?) {
        var isFind = false
        items.forEach {
            // Every pending local copy (id still null) with a matching tempId is replaced, not
            // just the first. Replacing by index keeps the list size unchanged during the forEach.
            if (it.id == null && it.tempId == message?.tempId) {
                val position = items.indexOf(it)
                if (message != null) {
                    isFind = true
                    items[position] = message
                    notifyItemChanged(position)
                }
            }
        }
        // A null message is ignored.
        if (!isFind && message != null) addItem(message)
    }

    /**
     * Set new messages list.
     *
     * @param list [StreamMessage] collection for display.
     */
    fun setMessages(list: List<StreamMessage>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    class StreamMessageHolder(itemView: View) : BaseViewHolder(itemView) {

        /**
         * Kept so the timer can redraw the time without the adapter rebinding.
         */
        private var message: StreamMessage? = null
        private val ivAvatar: SelectableRoundedImageView = itemView.findViewById(R.id.tv_streamChatItem_avatar)!!
        private val tvMessage: TextView = itemView.findViewById(R.id.tv_streamChatItem_message)!!
        private val tvUser: TextView = itemView.findViewById(R.id.tv_streamChatItem_user)!!
        private val tvTime: TextView = itemView.findViewById(R.id.tv_streamChatItem_time)!!

        private fun initHeaderText(message: StreamMessage) {
            message?.timestamp?.let {
                var timeText = " · "
                // The timestamp is in seconds and is converted to milliseconds, e.g. 90 becomes
                // 90000.
                timeText += DateUtils.getRelativeTime(it * 1000)
                tvTime.text = timeText.highlight(itemView.context, R.color.textNotActive, R.font.helvetica_neue)
            }
            tvUser?.text = message?.user?.fullName
            message?.user?.let { user ->
                tvUser?.verifyUser(user.isVerified, user.isPopular, message?.user?.isRSS)
            }
        }

        /**
         * Update date info for correct time display.
         */
        fun updateDate() {
            message?.let { initHeaderText(it) }
        }

        /**
         * Init holder views for [message].
         *
         * @param message init holder with this.
         */
        fun bind(message: StreamMessage) {
            // Stored before drawing so that after recycling, updateDate refreshes the newly bound
            // message and not the previous one.
            this.message = message
            initHeaderText(message)
            tvMessage.text = message.message ?: ""
            if (message.user?.photo != null) {
                ImageUtils.loadAvatar(ivAvatar, message.user?.photo)
            } else ivAvatar.setImageResource(R.drawable.image_placeholder)
        }
    }
}
