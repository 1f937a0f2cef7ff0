/*
 * Keeps one shared socket.io connection for the app. It sends chat, typing, read-receipt and
 * live-stream actions as JSON strings, and turns incoming socket events into EventBus posts.
 * getSocket builds the socket lazily from stored user id, token and server address, and everything
 * else goes through it. connect replaces any earlier socket and registers the handlers; disconnect
 * drops it so the next call builds a new one. Beside the socket it holds the open chat, the
 * watched stream and the set of online chat ids, which the handlers and the query methods share.
 */
package com.veltaza.feedc.network

import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.EditMessagesEvent
import com.veltaza.feedc.eventbus.MessageTypingEvent
import com.veltaza.feedc.eventbus.NewMessagesEvent
import com.veltaza.feedc.eventbus.OnlineEvent
import com.veltaza.feedc.eventbus.ReadReceiptEvent
import com.veltaza.feedc.eventbus.RemoveMessagesEvent
import com.veltaza.feedc.eventbus.UpdateStreamStatsEvent
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.socket.client.IO
import io.socket.client.Socket
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being an object, its state is process-wide: every caller sees the same socket, the same active
 * chat and the same online list.
 */
object SocketManager {

    /**
     * Null until getSocket builds it, and null again after disconnect.
     */
    private var socket: Socket? = null

    /**
     * Fallback endpoints, used only when neither stored socket URL nor server URL is set; the
     * release flag picks between them.
     */
    private var SOCKET_URL_DEV = "http://203.0.113.10:3000/"
    private var SOCKET_URL_PROD = "https://sockets.example:3000/"


    /**
     * Only set and read through enterChat, closeChat and getActiveChatId; no handler here consults
     * it.
     */
    private var activeChatId: Long? = null
    private var activeWatchingStreamID: Long? = null
    private var onlineChats = arrayListOf<Long>()

    /**
     * Event names shared by the emit calls and the on handlers, so each outgoing and incoming
     * channel uses the same string.
     */
    class SocketEvent {
        companion object {
            const val CHAT_MESSAGE = "chat_message"
            const val ONLINE = "online"
            const val READ_RECEIPT = "read_receipt"
            const val IS_TYPING = "is_typing"
            const val EDIT_MESSAGE = "edit_message"
            const val REMOVE_MESSAGE = "remove_message"
            const val STREAM_CONNECT = "stream_connect"
            const val STREAM_STATS = "stream_stats"
            const val STREAM_LIKE = "stream_like"
            const val STREAM_MESSAGE = "stream_message"
            const val STREAM_END = "stream_end"
            const val STREAM_CONTINUE = "stream_continue"
            const val STREAM_DISCONNECT = "stream_disconnect"
        }
    }

    /**
     * Returns null when there is no socket and the user is not marked online, so every emit below
     * quietly does nothing in that state.
     */
    fun getSocket(): Socket? {
        if (socket == null && SharedPreferenceManager.isOnline) {
            val options = IO.Options()
            options.reconnection = true
            // Credentials travel in the connection query, so a socket built before a login keeps
            // the old values until disconnect clears it.
            options.query = "user_id=" + SharedPreferenceManager.userId + "&token=" + SharedPreferenceManager.getToken()
            // Precedence: a non-empty stored socket URL, then the server URL; if that is null or
            // empty too, the release flag chooses the fallback.
            val socketURL = SharedPreferenceManager.socketURL?.takeIf { it.isNotEmpty() } ?: SharedPreferenceManager.serverUrl
            socket = if(socketURL!=null && socketURL.isNotEmpty()) {
                IO.socket(socketURL, options)
            }else if (SharedPreferenceManager.isRelease) {
                IO.socket(SOCKET_URL_PROD, options)
            } else {
                IO.socket(SOCKET_URL_DEV, options)
            }
        }
        return socket
    }

    fun connect(): Socket? {
        // Tears down any current socket first, so the one built next carries the current
        // credentials and only one connection is open.
        disconnect()
        getSocket()?.connect()
                ?.off()
                ?.on(SocketEvent.CHAT_MESSAGE) {
                    // Each argument is a single message object; it is re-serialised and parsed
                    // with the app's Gson into a Message.
                    val messages: ArrayList<Message> = arrayListOf()
                    for (arg in it) {
                        val message = (arg as JSONObject).toString()
                        messages.add(JsonUtils.gson.fromJson(message, Message::class.java))
                    }
                    notifyMessageReceived(messages)
                }
                ?.on(SocketEvent.REMOVE_MESSAGE) {
                    val messages: ArrayList<Message?> = arrayListOf()
                    for (arg in it) {
                        val jsonObject = arg as JSONObject
                        val message = jsonObject.toString()
                        val newMessage = JsonUtils.gson.fromJson(message, Message::class.java)
                        // The payload names the id "message_id", so it is copied over whatever id
                        // Gson parsed, widened from Int to Long.
                        newMessage?.id = (jsonObject.get("message_id") as Int?)?.toLong()
                        messages.add(newMessage)
                    }
                    notifyMessageRemoved(messages)
                }
                ?.on(SocketEvent.EDIT_MESSAGE) {
                    val messages: ArrayList<Message?> = arrayListOf()
                    for (arg in it) {
                        val jsonObject = arg as JSONObject
                        val message = jsonObject.toString()
                        val newMessage = JsonUtils.gson.fromJson(message, Message::class.java)
                        newMessage?.id = (jsonObject.get("message_id") as Int?)?.toLong()
                        messages.add(newMessage)
                    }
                    notifyMessageEdited(messages)
                }
                ?.on(SocketEvent.IS_TYPING) { netArgs ->
                    for (arg in netArgs) {
                        notifyTyping(arg as JSONObject)
                    }
                }
                ?.on(SocketEvent.READ_RECEIPT) {
                    for (arg in it) {
                        notifyReadReceipt(arg as JSONObject)
                    }
                }
                ?.on(SocketEvent.ONLINE) {
                    for (arg in it) {
                        notifyOnline(arg as JSONObject)
                    }
                }
                ?.on(SocketEvent.STREAM_STATS) {
                    for (arg in it) {

                        val value = arg as JSONObject
                        // Payloads without an Int stream_id are skipped entirely; each counter
                        // below is applied only when present as an Int.
                        if (value.has("stream_id") && value.get("stream_id") is Int) {
                            val id = (value.get("stream_id") as Int).toLong()
                            val stream = Stream().apply {
                                this.id = id
                                if (value.has("views_count") && value.get("views_count") is Int) {
                                    viewsCount = (value.get("views_count") as Int).toLong()
                                }
                                if (value.has("likes_count") && value.get("likes_count") is Int) {
                                    likesCount = value.get("likes_count") as Int
                                }
                                if (value.has("dislikes_count") && value.get("dislikes_count") is Int) {
                                    dislikesCount = value.get("dislikes_count") as Int
                                }
                                // Null counts count as zero, e.g. likes 5 and dislikes 2 give
                                // votes 7.
                                votes = ((likesCount ?: 0) + (dislikesCount ?: 0)).toLong()
                            }
                            EventBus.getDefault().post(UpdateStreamStatsEvent(stream))
                        }

                    }
                }
        return socket
    }


    fun disconnect() {
        // If no socket exists yet and the user is online, getSocket builds one here only for it to
        // be dropped.
        getSocket()?.off()
        getSocket()?.disconnect()
        // Clearing the field forces the next getSocket to build a fresh socket.
        socket = null
    }

    private fun notifyOnline(itemLine: JSONObject) {
        // A missing or false flag is treated as offline, so the listed chats are removed.
        val isOnline = itemLine["is_online"] as Boolean?
        val chats = itemLine.get("chats") as (JSONArray)
        val ids = arrayListOf<Long>()
        for (i in 0 until chats.length()) {
            ids.add(chats.getLong(i))
        }
        if (isOnline == true) {
            addToOnlineList(ids)
        } else {
            removeFromOnlineList(ids)
        }
        // The event carries no data; listeners re-query isOnline for the chats they show.
        EventBus.getDefault().post(OnlineEvent())
    }

    @Synchronized
    private fun removeFromOnlineList(intArray: ArrayList<Long>) {
        // Collects the matches first, then removes them; removeAll drops every occurrence.
        val idsToRemove = arrayListOf<Long>()
        for (id in intArray) {
            if (onlineChats.contains(id)) {
                idsToRemove.add(id)
            }
        }
        onlineChats.removeAll(idsToRemove)
    }

    @Synchronized
    private fun addToOnlineList(intArray: ArrayList<Long>) {
        // Skips ids already in the list, so repeated online events do not grow it.
        val idsToAdd = arrayListOf<Long>()
        for (id in intArray) {
            if (!onlineChats.contains(id)) {
                idsToAdd.add(id)
            }
        }
        onlineChats.addAll(idsToAdd)
    }

    private fun notifyReadReceipt(itemLine: JSONObject) {
        val chatId = itemLine.get("chat_id")
        val messageId = itemLine.get("message_id")
        // Posts only when both ids arrive as Int; other types are ignored.
        if (chatId is Int && messageId is Int) {
            EventBus.getDefault().post(ReadReceiptEvent(chatId.toLong(), messageId.toLong()))
        }
    }

    private fun notifyTyping(typingItem: JSONObject) {
        // Casts directly, so the payload must contain chat_id, user_id and is_typing with these
        // types.
        EventBus.getDefault().post(MessageTypingEvent((typingItem["chat_id"] as Int).toLong(),
                (typingItem["user_id"] as Int).toLong(),
                typingItem["is_typing"] as Boolean))
    }

    private fun notifyMessageEdited(editedMessages: ArrayList<Message?>) {
        if (editedMessages.size > 1) {
            // Ascending by id; sortBy puts null ids first, and those are then removed by
            // filterNotNull.
            editedMessages.sortBy { it?.id }
        }
        EventBus.getDefault().post(EditMessagesEvent(editedMessages.filterNotNull()))
    }

    private fun notifyMessageReceived(newMessages: ArrayList<Message>) {
        if (newMessages.size > 1) {
            // Sorted so a batch arrives in id order, e.g. ids 9, 4, 7 are posted as 4, 7, 9.
            newMessages.sortBy { it.id }
        }
        EventBus.getDefault().post(NewMessagesEvent(newMessages))
    }

    private fun notifyMessageRemoved(newMessages: ArrayList<Message?>) {
        if (newMessages.size > 1) {
            newMessages.sortBy { it?.id }
        }
        EventBus.getDefault().post(RemoveMessagesEvent(newMessages.filterNotNull()))
    }


    fun sendMessage(message: String?, chatId: Long?, tempId: String?) {
        val json = JsonObject()
        json.addProperty("message", message)
        json.addProperty("chat_id", chatId)
        json.addProperty("temp_id", tempId)
        // The payload is emitted as a JSON string, not as a socket.io object.
        getSocket()?.emit(SocketEvent.CHAT_MESSAGE, json.toString())
    }

    fun enterChat(chatId: Long?) {
        activeChatId = chatId
    }

    fun closeChat(chatId: Long?) {
        // Clears only when the id matches, so closing an older screen after a newer chat opened
        // leaves the newer id in place.
        if (activeChatId == chatId) {
            activeChatId = null
        }
    }


    fun removeMessage(message: Message?) {
        val json = JsonObject()
        json.addProperty("message_id", message?.id)
        json.addProperty("chat_id", message?.chatID)
        getSocket()?.emit(SocketEvent.REMOVE_MESSAGE, json.toString())
    }

    fun editMessage(text: String?, messageId: Long?, chatId: Long?) {
        val json = JsonObject()
        json.addProperty("message", text)
        json.addProperty("message_id", messageId)
        json.addProperty("chat_id", chatId)
        getSocket()?.emit(SocketEvent.EDIT_MESSAGE, json.toString())
    }

    fun sendAttachments(chatId: Long?, media: MutableList<Attachment>, tempId: String?) {
        // The JsonUtils result is re-parsed into a Gson JsonArray so it nests as an array under
        // "attachments" rather than as a quoted string.
        val items = JsonUtils.createJsonArrayAttachments(media)
        val json = JsonObject()
        val jArray = JsonUtils.gson.fromJson(items.toString(), JsonArray::class.java)
        json.add("attachments", jArray)
        json.addProperty("chat_id", chatId)
        json.addProperty("temp_id", tempId)
        // Attachments share the chat-message event and temp_id with text messages.
        getSocket()?.emit(SocketEvent.CHAT_MESSAGE, json.toString())
    }

    fun isTyping(typing: Boolean, chatId: Long?) {

        val json = JsonObject()
        json.addProperty("chat_id", chatId)
        json.addProperty("is_typing", typing)
        getSocket()?.emit(SocketEvent.IS_TYPING, json.toString())
    }

    fun sendReadMessage(chatId: Long?, messageId: Long?) {

        val json = JsonObject()
        json.addProperty("chat_id", chatId)
        json.addProperty("message_id", messageId)
        getSocket()?.emit(SocketEvent.READ_RECEIPT, json.toString())
    }

    @Synchronized
    fun isOnline(chatId: Long?): Boolean {
        return onlineChats.contains(chatId)
    }

    fun getActiveChatId(): Long? {
        return activeChatId
    }

    fun getActiveStreamID(): Long? {
        return activeWatchingStreamID
    }

    //streaming handler
    fun streamConnect(id: Long) {
        // Only one stream is watched at a time: the previous one is left on the server before
        // joining the new one.
        if(activeWatchingStreamID!=null){
            streamDisConnect(activeWatchingStreamID!!)
        }
        val json = JsonObject()
        json.addProperty("stream_id", id)
        getSocket()?.emit(SocketEvent.STREAM_CONNECT, json.toString())
        // Recorded even when getSocket returns null and nothing was sent.
        activeWatchingStreamID = id
    }

    fun streamDisConnect(id: Long) {
        val json = JsonObject()
        json.addProperty("stream_id", id)
        getSocket()?.emit(SocketEvent.STREAM_DISCONNECT, json.toString())
        // Clears the watched stream whatever id was passed, even if it differs from the active
        // one.
        activeWatchingStreamID = null
    }

    fun streamVote(id: Long, type: String) {
        val json = JsonObject()
        json.addProperty("stream_id", id)
        json.addProperty("type", type)
        // The type string is passed through unchecked; the server decides what values mean.
        getSocket()?.emit(SocketEvent.STREAM_LIKE, json.toString())
    }

    fun sendStreamMessage(message: String?, streamId: Long?, tempId: String?) {
        val json = JsonObject()
        json.addProperty("stream_id", streamId)
        json.addProperty("message", message)
        json.addProperty("temp_id", tempId)
        getSocket()?.emit(SocketEvent.STREAM_MESSAGE, json.toString())
    }

    fun sendStreamEnd(streamId: Long?) {
        // Nothing is sent when no stream id is given.
        streamId?.let {
            val json = JsonObject()
            json.addProperty("stream_id", streamId)
            getSocket()?.emit(SocketEvent.STREAM_END, json.toString())
        }

    }
}
