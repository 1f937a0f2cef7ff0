/*
 * Builds chat requests and routes them to one of three channels. Most server calls start from
 * JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()), add chat keys to that map and
 * pass it to a NetworkManager method, returning its Single, or null when
 * NetworkManager.getInstance() is null. Live actions such as sending, editing, removing, typing
 * and read receipts go straight to SocketManager and return nothing. Local message storage goes
 * through RealmManager. Sending attachments is the only flow with several steps: the uploads are
 * tracked by a DispatchGroup whose block sends the socket message.
 */
package com.veltaza.feedc.repository

import android.content.Context
import android.text.TextUtils
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.database.realm.RealmManager
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.ChatContact
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.network.DispatchGroup
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.ChatsUploadingManager
import com.google.gson.JsonArray
import io.reactivex.Single
import java.util.Locale

object ChatRepository : BaseRepository() {

    /**
     * page_token is added only when a token is given, so a null token asks for the first page
     * without it.
     */
    fun getMessages(pageToken: String?, chatID: Long): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        parameters["chat_id"] = chatID

        pageToken?.let {
            parameters["page_token"] = it
        }

        return NetworkManager.getInstance()?.getMessages(parameters)
    }

    /**
     * The message goes over the socket, not NetworkManager, so nothing is returned for the caller
     * to observe.
     */
    fun sendMessage(context: Context, message: String?, tempId: String?, chatID: Long)  {
        SocketManager.sendMessage(message, chatID, tempId)
    }

    /**
     * Falls back to an empty list when RealmManager has no instance or returns null, so the result
     * is never null.
     */
    fun getMessagesFromDataBase(context: Context, chatID: Long): List<Message> {
        return RealmManager.getInstance(context)?.getMessages(chatID) ?: ArrayList()
    }

    /**
     * Does nothing when RealmManager.getInstance returns null; the same holds for
     * removeMessageFromDatabase.
     */
    fun saveNewMessageToDataBase(context: Context, message: Message) {
        RealmManager.getInstance(context)?.saveNewMessage(message)
    }

    fun removeMessage(context: Context, message: Message?) {
        SocketManager.removeMessage(message)
    }

    fun removeMessageFromDatabase(context: Context, message: Message) {
        RealmManager.getInstance(context)?.removeMessage(message)
    }

    fun editMessage(context: Context, text: String?, messageId: Long?, chatID: Long) {
        SocketManager.editMessage(text, messageId, chatID)
    }

    /**
     * Builds the DispatchGroup before the loop so its block holds the same uploadList that is
     * filled and uploaded. All enter calls happen before ChatsUploadingManager starts, one for
     * each attachment, so the count is complete before any upload can report back. The block then
     * sends uploadList over the socket. The returned list is that same uploadList.
     */
    fun uploadAttachments(context: Context, attachments: List<Attachment>, tempId: String?, chatID: Long): ArrayList<Attachment> {
        val uploadList = ArrayList<Attachment>()
        val dispatchGroup = DispatchGroup {
            SocketManager.sendAttachments(chatID, uploadList, tempId)
        }

        for (attachment in attachments) {
            uploadList.add(attachment)
            dispatchGroup.enter()
        }

        ChatsUploadingManager.uploadChatAttachments(uploadList, dispatchGroup)
        return uploadList
    }

    fun isTyping(context: Context, typing: Boolean, chatID: Long) {
        SocketManager.isTyping(typing, chatID)
    }

    /**
     * Asks for messages after lastMessageId in chatID, using the same credentials map as
     * getMessages.
     */
    fun checkNewMessages(lastMessageId: Long, chatID: Long): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID
        params["last_message_id"] = lastMessageId
        return NetworkManager.getInstance()?.getNewMessages(params)
    }

    fun sendReadMessage(context: Context, msgID: Long?, chatID: Long) {
        SocketManager.sendReadMessage(chatID, msgID)
    }

    fun acceptChat(chatID: Long): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID
        return NetworkManager.getInstance()?.acceptChat(params)
    }

    fun blockChat(chatID: Long): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID
        return NetworkManager.getInstance()?.blockChat(params)
    }

    /**
     * Calls removeMessagesFromChat, while deleteGroupChat calls removeChat.
     */
    fun deleteChat(chatID: Long): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID
        return NetworkManager.getInstance()?.removeMessagesFromChat(params)
    }

    fun fetchChats(): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        return NetworkManager.getInstance()?.getChats(params)
    }

    /**
     * A null searchText is still put under "text".
     */
    fun searchChats(searchText: String?): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["text"] = searchText
        return NetworkManager.getInstance()?.searchChat(params)
    }

    /**
     * One ID gives a "1to1" request with chat_user_id. More than one gives a "group" request in
     * which null IDs are skipped and name is sent only if given. For example, [5, null, 7] sends
     * chat_user_ids [5, 7]. An empty list sends only the credentials, with no type.
     */
    fun createChat(userIDs: List<Long?>, chatName: String? = null): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        if (userIDs.size == 1) {
            params["chat_user_id"] = userIDs[0]
            params["type"] = "1to1"
        } else if (userIDs.size > 1) {
            val userIdsArray = JsonArray()
            userIDs.forEach {
                it?.let { userID ->
                    userIdsArray.add(userID)
                }
            }
            chatName?.let {
                params["name"] = it
            }
            params["chat_user_ids"] = userIdsArray
            params["type"] = "group"
        }

        return NetworkManager.getInstance()?.createChat(params)
    }

    /**
     * Reuses the updateChatInfo endpoint with only mute set, sent as 1 or 0.
     */
    fun changeMuteMode(chatId: Long?, isMute: Boolean): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatId
        params["mute"] = if (isMute) 1 else 0
        return NetworkManager.getInstance()?.updateChatInfo(params)
    }

    fun removeFavoriteChat(chatId: Long?): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatId
        return NetworkManager.getInstance()?.removeFavoriteChat(params)
    }

    fun getChatInfo(chatID: Long): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID
        return NetworkManager.getInstance()?.getChatInfo(params)
    }

    /**
     * Each null argument leaves its key out, and booleans become 1 or 0. For example, isMute=true
     * with every other argument null sends only chat_id and mute=1.
     */
    fun updateChatInfo(chatID: Long, name: String?, photo: String?,
                       isReadReceipts: Boolean?, isOnlineStatus: Boolean?,
                       isMute: Boolean?, allowOtherAddPeople: Boolean?): Single<Any>? {

        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID

        allowOtherAddPeople?.let {
            params["anyone_can_invite"] = if (it) 1 else 0
        }

        isReadReceipts?.let {
            params["share_read_receipts"] = if (it) 1 else 0
        }

        isOnlineStatus?.let {
            params["share_online_status"] = if (it) 1 else 0
        }

        isMute?.let {
            params["mute"] = if (it) 1 else 0
        }

        name?.let {
            params["name"] = it
        }

        photo?.let {
            params["photo"] = it
        }

        return NetworkManager.getInstance()?.updateChatInfo(params)
    }

    /**
     * Both IDs are put even when they are null.
     */
    fun removeUserFromChat(chatID: Long?, userId: Long?): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_user_id"] = userId
        params["chat_id"] = chatID
        return NetworkManager.getInstance()?.removeUserFromChat(params)
    }

    fun deleteGroupChat(chatID: Long): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params["chat_id"] = chatID
        return NetworkManager.getInstance()?.removeChat(params)
    }

    /**
     * for_chat_id is sent only for a non-null, non-zero chatID. search_query is lowercased with
     * the default locale and left out when empty. For example, chatID 0 and "Ann" send only
     * search_query "ann".
     */
    fun searchForContacts(chatID: Long?, searchText: String): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        chatID?.let {
            if (chatID != 0L) {
                params["for_chat_id"] = it
            }
        }

        if (!TextUtils.isEmpty(searchText)) {
            params["search_query"] = searchText.lowercase(Locale.getDefault())
        }

        return NetworkManager.getInstance()?.getChatsContacts(params)
    }

    /**
     * Contact ids go into chat_user_ids in selection order, next to chat_id.
     */
    fun invitePeople(chatId: Long?, selectedList: java.util.ArrayList<ChatContact>): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        val usersArray = JsonArray()
        selectedList.forEach {
            usersArray.add(it?.id)
        }

        params["chat_user_ids"] = usersArray
        params["chat_id"] = chatId
        return NetworkManager.getInstance()?.addPeopleToChat(params)
    }
}
