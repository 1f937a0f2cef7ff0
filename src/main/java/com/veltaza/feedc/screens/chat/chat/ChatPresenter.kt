/*
 * Runs the screen for a single chat, between the ChatView, ChatRepository, the local Realm cache,
 * the socket layer and analytics. initChat must run first: it sets chatId, which most other
 * methods read with `!!`, and it shows the cached chat before getMessages fetches pages over
 * RxJava (subscribed on the io scheduler, observed on the main thread). The view's own page token
 * decides whether a response is the first page, which resets the list, sets read-only state, sends
 * a read receipt and rewrites the cache, or a later page, which is only appended. Outgoing
 * messages are built locally with a UUID temp id and "sending" state and shown at once before the
 * repository sends them. Pending attachments build up in a shared list and are cleared once
 * sendAttachmentMessage hands them to the upload.
 */
package com.veltaza.feedc.screens.chat.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.widget.Toast

import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.database.realm.RealmManager
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.MapObject
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.autocomplete.AutoCompletePresenter
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.mentions.mentions.MentionsEditable
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.UUID

class ChatPresenter(context: Context, private val chatView: ChatView)
    : AutoCompletePresenter(context, chatView) {

    /**
     * The chat currently shown. initChat loads it from the local cache, and handleChatResponse
     * replaces it with each parsed network response.
     */
    var chat: Chat? = null
    /**
     * Assigned only by initChat. Until then it is null, and every `chatId!!` call throws.
     */
    private var chatId: Long? = null
    var cameFrom: String? = null
    /**
     * Attachments waiting to be sent. addAttachment caps the list at six, and clearAttachments
     * empties it after each send.
     */
    var attachments: MutableList<Attachment>? = ArrayList()

    fun getChatId() = chatId

    /**
     * Parses the whole response as a Chat and overwrites its id with chatId, so the users and
     * messages saved later are keyed to this chat. A parse failure hides the loader and shows an
     * alert. Responses that are not JSON objects are ignored.
     */
    fun getMessages(pageToken: String?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    try {
                        val chat = JsonUtils.GSON.fromJson(json, Chat::class.java)
                        chat?.id = chatId
                        handleChatResponse(chat)
                    } catch (e: Throwable) {
                        view?.hideLoader()
                        chatView?.showAlertError(e.localizedMessage)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                chatView?.showAlertError(error.localizedMessage)
            }
        }
        ChatRepository.getMessages(pageToken,  chatId!!)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }


    /**
     * Joins the chat on the socket, then builds the chat from the local cache by attaching the
     * cached user list. It sets the title (2 for "group", otherwise 1), the photo, the read-only
     * flag when isReadOnly is 1, and the online subtitle.
     */
    fun initChat(chatId: Long?, from: String?) {
        this.chatId = chatId
        this.cameFrom = from
        val context = context
        SocketManager?.enterChat(chatId)
        val users = RealmManager.getInstance(context)?.getUsersFromChat(chatId)
        val chat = RealmManager.getInstance(context)?.getChat(chatId)
        chat?.users = users
        this.chat = chat
        chatView?.setTitle(chat?.title,  if (chat?.type == "group") 2 else 1)
        chatView?.handleChatPhoto(chat)
        chatView?.setReadOnly(chat?.isReadOnly == 1)
        handleOnline()
    }

    /**
     * A null page token on the view marks the first page. Read-only state and the accept dialog
     * are set only then. setPageToken runs after handleChatMessages, so every first-page check in
     * this call still sees the previous token.
     */
    fun handleChatResponse(chat: Chat?) {
        this.chat = chat
        chatView?.setTitle(chat?.title,  if (chat?.type == "group") 2 else 1)
        if (chatView?.pageToken == null) {
            chatView?.setReadOnly(chat?.isReadOnly == 1)
        }
        handleUsers(chat)
        chatView?.handleChatPhoto(chat)
        chatView?.setIsGroupChat(chat?.type == "group")
        handleChatMessages(chat, chatView?.pageToken == null)
        if (chat?.isShouldAccept == 1) {
            if (chatView?.pageToken == null) {
                chatView?.addAcceptChatDialog(chat?.title)
            }
        }
        chatView?.setPageToken(chat?.pageToken, chat?.hasMore)

        view?.hideLoader()
    }

    /**
     * Replaces the cached users of the chat with the response's messagesUsers. If the chat or its
     * list is null, the old users are still removed and an empty list is saved.
     */
    private fun handleUsers(chat: Chat?) {
        val context = context
        if (context != null) {
            RealmManager.getInstance(context)?.removeUsersFromChat(chat?.id)
            RealmManager.getInstance(context)?.saveUsersToChat(if (chat == null) {
                ArrayList()
            } else {
                chat.messagesUsers ?: ArrayList()
            }, chat?.id)
        }
    }

    /**
     * Does nothing when the response has no message list. On the first page it sends a read
     * receipt for the newest message written by someone else. It also saves the page to the cache
     * with the reset flag set, because that flag is the same first-page test. Later pages are only
     * shown. An empty list sends nothing to the view.
     */
    private fun handleChatMessages(chat: Chat?, isReset: Boolean) {
        chat?.messages?.let { list ->
            context?.let {
                if (chatView?.pageToken == null) {
                    val listWithoutMine = if (chat == null || chat.messages == null) {
                        null
                    } else {
                        chat.messages?.filter { it.userID == null || it.userID != SharedPreferenceManager.userId }
                    }
                    // Messages with a null id count as 0. For example, ids 10 (own), 11 (other)
                    // and 12 (own) leave only 11, so the receipt is for 11. If every message is
                    // the user's own, the receipt gets a null id.
                    val lastMessage = listWithoutMine?.maxByOrNull { it.id ?: 0L }
                    ChatRepository.sendReadMessage(it, lastMessage?.id, chatId!!)
                    RealmManager.getInstance(it)?.saveMessages(chat?.messages!!,
                      chat?.id, chatView?.pageToken == null)
                }
            }
            if (list.isNotEmpty()) {
                chatView?.addMessages(list, isReset)
            }
        }
    }

    /**
     * Null or empty text is ignored. The message already has "sending" state when it is added, so
     * addNewMessage does not mark it sent. It is saved to the cache before the repository sends
     * the text with the same temp id.
     */
    fun sendTextMessage(message: String?) {
        if (!TextUtils.isEmpty(message)) {
            val uniqueId = UUID.randomUUID().toString()
            val itemMessage = Message()

            itemMessage.tempId = uniqueId
            itemMessage.text = message
            itemMessage.userID = SharedPreferenceManager.userId
            itemMessage.chatID = chatId
            // The timestamp is in seconds, matching the server fields that handleOnline multiplies
            // by 1000.
            itemMessage.timestamp = System.currentTimeMillis() / 1000
            itemMessage.state = Message.MessageState.SENDING.toString().toLowerCase()

            addNewMessage(itemMessage, true)

            ChatRepository.sendMessage(context, message, itemMessage.tempId, chatId!!)

            chatView?.clearInput()
            chatView?.scrollDown()
        }
    }

    /**
     * Converts mentions to HTML and trims the result. A null editable becomes "", which the text
     * overload then ignores.
     */
    fun sendTextMessage(editable: MentionsEditable?) {
        val message = editable?.let { PostingRepository.replaceMentionsTextToHtml(it) } ?: ""
        sendTextMessage(message.trim())
    }

    /**
     * A missing location, or a latitude or longitude of exactly 0.0, shows the location-off error
     * instead. Otherwise a location attachment with zoom 16 joins whatever attachments are already
     * pending, and all of them are sent together.
     */
    fun sendLocation() {
        val lastLocation = LocationManager.getLastLocation()
        if (lastLocation != null && lastLocation.latitude != 0.0 && lastLocation.longitude != 0.0) {
            attachments?.let { array ->
                val attachment = Attachment()
                attachment.type = MediaType.LOCATION.name.toLowerCase()
                attachment.title = "My location"
                attachment.id = "my_location"
                attachment.placeType = "place"
                attachment.placeTypeName = "Place"
                val map = MapObject()
                val location = map.Location()
                location.latitude = lastLocation.latitude
                location.longitude = lastLocation.longitude
                map.location = location
                map.zoom = 16
                attachment.map = map
                array.add(attachment)
            }
            sendAttachmentMessage()
        } else {
            view?.showError(K.string.locationAndroidOff())
        }
    }

    /**
     * selectedUri has one entry per attachment, even when fileUri is null. So a location
     * attachment alone makes the list non-empty and passes this check. The temp id is shared by
     * the upload and the placeholder message.
     */
    fun sendAttachmentMessage() {
        val choosedFiles = selectedUri
        if (choosedFiles.isNotEmpty()) {
            val uniqueId = UUID.randomUUID().toString()
            val uploadedAttachments = ChatRepository.uploadAttachments(context, attachments ?: ArrayList(), uniqueId, chatId!!)
            clearAttachments()
            chatView?.hideCreateAttachments(false)
            val itemMessage = Message()

            itemMessage.tempId = uniqueId
            itemMessage.userID = SharedPreferenceManager.userId
            itemMessage.chatID = chatId
            itemMessage.timestamp = System.currentTimeMillis() / 1000
            itemMessage.state = Message.MessageState.SENDING.toString().toLowerCase()
            itemMessage.attachments = uploadedAttachments
            // This placeholder is not written to the cache here, unlike text messages.
            addNewMessage(itemMessage, false)
            chatView?.scrollDown()
            // One photo or one video logs a typed event, and more than one attachment logs
            // "Attached multiple". A single attachment of any other type, such as audio or
            // location, logs nothing here.
            if (uploadedAttachments != null && uploadedAttachments.size == 1) {
                val attachment = uploadedAttachments[0]
                if (attachment?.type == MediaType.PHOTO.name.toLowerCase()) {
                    context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Attached a photo", "Chat", null) }
                } else if (attachment?.type == MediaType.VIDEO.name.toLowerCase()) {
                    context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Attached a video", "Chat", null) }
                }
            } else if (uploadedAttachments!!.size > 1) {
                context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Attached multiple", "Chat", null) }
            }
        }
    }

    fun getMessagesFromDataBase() {
        // Replaces the whole list (reset true) with the messages cached for this chat.
        chatView?.addMessages(ChatRepository.getMessagesFromDataBase(context, chatId!!), true)
    }

    fun removeMessage(message: Message?) {
        ChatRepository.removeMessage(context, message)
    }

    fun removeMessageFromDatabase(message: Message) {
        ChatRepository.removeMessageFromDatabase(context, message)
    }

    fun unsendMessage(message: Message) {
        // A message with an id is removed through the socket; one without an id is dropped from
        // the local database and the list.
        if (message.id != null) {
            removeMessage(message)
        } else {
            removeMessageFromDatabase(message)
            removeMessageFromList(message)
        }
    }

    fun editMessage(editable: MentionsEditable?, messageId: Long?) {
        val message = editable?.let { PostingRepository.replaceMentionsTextToHtml(it) } ?: ""
        // Blank text after mention conversion and trimming is not sent, and the input is then left
        // as it is.
        if (!TextUtils.isEmpty(message?.trim())) {
            ChatRepository.editMessage(context, message?.trim(), messageId, chatId!!)
            chatView?.clearInput()
        }
    }

    fun isTyping(isTyping: Boolean) {
        ChatRepository.isTyping(context, isTyping, chatId!!)
    }

    /**
     * A null or zero id means there is nothing to compare against, so no request is made.
     * Responses without a "messages" field are ignored.
     */
    fun checkNewMessages(lastMessageId: Long?) {
        if (lastMessageId == null || lastMessageId == 0L) {
            return
        }
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject && json.has("messages")) {
                    var messagesList: MutableList<Message>? = JsonUtils.GSON.fromJson(json.get("messages"),
                      object: TypeToken<List<Message>>(){}.type)
                    handleNewMessages(messagesList)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        ChatRepository.checkNewMessages(lastMessageId, chatId!!)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Shows the loader first. Both outcomes hide it, and only success closes the screen.
     */
    fun blockChat() {
        showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                closeBlockedChat()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        ChatRepository.blockChat(chatId!!)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * On success the accept-chat dialog that handleChatResponse added for a chat awaiting
     * acceptance is removed.
     */
    fun acceptChat() {
        showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                removeChatAcceptDialog()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        ChatRepository.acceptChat(chatId!!)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    fun removeChatAcceptDialog() {
        chatView?.removeAcceptChatDialog()
    }

    fun closeBlockedChat() {
        chatView?.closeBlockedChat()
    }


    /**
     * Messages for other chats are dropped. An own message that arrives with no state is marked
     * "sent", and locally created ones keep "sending". Messages with a location attachment are
     * never cached here. For messages from others, this logs a voice event when the only media
     * attachment is audio, sends a read receipt for that message and vibrates for 200 ms.
     */
    fun addNewMessage(mess: Message?, saveToDb: Boolean) {
        if (mess?.chatID == chatId) {
            if (mess?.state == null && mess?.userID == SharedPreferenceManager.userId) {
                mess?.state = Message.MessageState.SENT.toString().toLowerCase()
            }
            chatView?.addNewMessage(mess)
            if (saveToDb) {
                if (mess?.locationAttachment == null && mess != null)
                    ChatRepository.saveNewMessageToDataBase(context, mess)
            }
            context?.let {
                if (mess?.userID != SharedPreferenceManager.userId) {
                    if (mess?.mediaAttachments != null && mess?.mediaAttachments?.size == 1 &&
                      mess?.mediaAttachments?.get(0)?.type == MediaType.AUDIO.name.toLowerCase()) {
                        AnalyticsManager.getInstance(it)?.sendGeneralEvent("Received a voice message", "Chat", null)
                    }
                    ChatRepository.sendReadMessage(context, mess?.id, chatId!!)

                    val v = it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v?.vibrate(200)
                    }
                }
            }
        }
    }

    /**
     * Only messages of the current chat reach the view.
     */
    fun removeMessageFromList(mess: Message?) {
        if (mess?.chatID == chatId && mess != null) {
            chatView?.removeMessage(mess)
        }
    }

    fun updateMessage(mess: Message?) {
        if (mess?.chatID == chatId && mess != null) {
            chatView?.updateMessage(mess)
        }
    }

    /**
     * Sorting ascending by id appends the messages in order. For example, ids 7, 5, 6 are added as
     * 5, 6, 7. Null ids sort first. Each message goes through addNewMessage with saving enabled.
     */
    fun handleNewMessages(list: MutableList<Message>?) {
        list?.let {
            if (list.isNotEmpty()) {
                list.sortedBy { it.id }.forEach {
                    addNewMessage(it, true)
                }
            }
        }
    }

    /**
     * Copies only the message text as plain text, then shows a short toast when a context exists.
     */
    fun copyMessage(message: Message?) {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("Copied message", message?.text)
        clipboard?.setPrimaryClip(clip)
        context?.let {
            Toast.makeText(it, "Copied", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Looks up the sender in messagesUsers from the last network response. It returns null when
     * the user is not listed or no response has arrived yet.
     */
    fun getUserPhoto(userID: Long?): String? {
        return chat?.messagesUsers?.firstOrNull { it?.id == userID }?.photo
    }

    /**
     * Only "1to1" chats yield a photo. The chat's own photo wins, and otherwise it takes the first
     * user in `users` whose id is null or differs from the current user. Group chats, or a missing
     * context, return null.
     */
    fun getChatFriendPhoto(): String? {
        var photo: String? = null
        context?.let {
            if (chat?.type == "1to1") {
                photo = chat?.photo
                if (photo == null) {
                    val friend = chat?.users?.firstOrNull { it?.id == null || it?.id != SharedPreferenceManager.userId }
                    photo = friend?.photo
                }
            }
        }
        return photo
    }

    fun getUserFullName(userID: Long?): CharSequence? {
        return chat?.messagesUsers?.firstOrNull { it.id == userID }?.fullName
    }

    /**
     * Keeps null URIs, so the list's size always equals the number of pending attachments.
     */
    private val selectedUri: List<Uri?>
        get() {
            val mEntries: MutableList<Uri?>
            if (attachments != null) {
                mEntries = ArrayList(attachments!!.size)
                for (entry in attachments!!) {
                    mEntries.add(entry.fileUri)
                }
            } else {
                mEntries = ArrayList()
            }

            return mEntries
        }

    fun clearAttachments() {
        attachments?.clear()
    }

    fun addAttachment(apply: Attachment) {
        // Attachments beyond the sixth are silently dropped.
        if ((attachments?.size ?: 0) < 6) {
            attachments?.add(apply)
        }
    }

    /**
     * Clears pending attachments first so the voice clip is sent alone. A null duration is stored
     * as 0. The "Sent a voice message" event is logged after sendAttachmentMessage returns.
     */
    fun uploadVoiceMessage(audioFile: File?, audioDurationSec: Long?) {
        clearAttachments()

        attachments?.apply {
            val attachment = Attachment()
            attachment.type = MediaType.AUDIO.name.toLowerCase()
            attachment.durationSec = audioDurationSec ?: 0
            attachment.fileUri = Uri.fromFile(audioFile)
            add(attachment)
        }

        sendAttachmentMessage()

        context?.let {
            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Sent a voice message", "Chat", null)
        }
    }

    /**
     * Online status comes from the socket layer. The subtitle is shown only for "1to1" chats.
     * Offline, lastActivity in seconds is converted to milliseconds, for example 90 becomes 90000,
     * and null counts as 0. An empty last-seen string falls back to the offline label.
     */
    fun handleOnline() {
        if (context != null) {
            if (SocketManager.isOnline(chatId)) {
                if (chat?.type == "1to1") {
                    chatView?.setSubtitle(K.string.online())
                } else {
                    chatView?.hideSubtitle()
                }
                chatView?.showOnline()
            } else {
                chatView?.hideOnline()
                if (chat?.type == "1to1") {
                    val lastOnlineStr = DateUtils.getLastSeenString((chat?.lastActivity ?: 0L) * 1000)
                    if (!TextUtils.isEmpty(lastOnlineStr)) {
                        chatView?.setSubtitle(lastOnlineStr)
                    } else {
                        chatView?.setSubtitle(K.string.offline())
                    }
                } else {
                    chatView?.hideSubtitle()
                }
            }
        }
    }

    /**
     * Updates the photo on the in-memory chat only and redraws it. Nothing happens without a
     * context.
     */
    fun updateChatAvatar(avatarUrl: String?) {
        if (context != null) {
            chat?.photo = avatarUrl
            chatView?.handleChatPhoto(chat)
        }
    }
}
