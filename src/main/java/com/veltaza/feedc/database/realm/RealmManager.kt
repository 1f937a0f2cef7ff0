package com.veltaza.feedc.database.realm

import android.content.Context
import com.veltaza.feedc.database.realm.models.DBChatModel
import com.veltaza.feedc.database.realm.models.DBMessageModel
import com.veltaza.feedc.database.realm.models.DBUserModel
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.UserModel
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Local copy of the chats, their messages and the users of each chat, so a chat opens with its
 * last messages before the network answers. Every call opens its own Realm and closes it again,
 * so it may run on any thread; results are plain models, never live Realm objects.
 */
class RealmManager private constructor(context: Context) {

    private val config: RealmConfiguration

    init {
        Realm.init(context)
        config = RealmConfiguration.Builder()
            .name(DB_NAME)
            .schemaVersion(SCHEMA_VERSION)
            .migration(DBMigration())
            .build()
    }

    private fun <T> withRealm(block: (Realm) -> T): T {
        val realm = Realm.getInstance(config)
        try {
            return block(realm)
        } finally {
            realm.close()
        }
    }

    private fun write(block: (Realm) -> Unit) = withRealm { realm -> realm.executeTransaction { block(it) } }

    /* Messages */

    /**
     * The chat's stored messages, oldest first, as a page from the server comes.
     */
    fun getMessages(chatId: Long?): ArrayList<Message> = withRealm { realm ->
        val messages = realm.where(DBMessageModel::class.java).equalTo("chatID", chatId).findAll().map { toMessage(it) }
        ArrayList(messages.sortedWith(compareBy<Message>({ it.timestamp ?: 0L }, { it.id ?: Long.MAX_VALUE })))
    }

    /**
     * A message coming back from the server replaces the stored copy with the same temp id or id.
     */
    fun saveNewMessage(message: Message) = write { realm ->
        deleteMessage(realm, message)
        realm.copyToRealm(DBMessageModel().createMessage(message))
    }

    fun removeMessage(message: Message?) = write { realm ->
        message?.let { deleteMessage(realm, it) }
    }

    /**
     * reset drops what was stored for the chat first, so the store holds the newest page only.
     */
    fun saveMessages(messages: List<Message>, chatId: Long?, reset: Boolean) = write { realm ->
        if (reset) {
            realm.where(DBMessageModel::class.java).equalTo("chatID", chatId).findAll().deleteAllFromRealm()
        }
        messages.forEach { message ->
            // Messages of a chat page may come without chat_id.
            if (message.chatID == null) message.chatID = chatId
            deleteMessage(realm, message)
            realm.copyToRealm(DBMessageModel().createMessage(message))
        }
    }

    fun clearMessagesFromChat(chatId: Long?) = write { realm ->
        realm.where(DBMessageModel::class.java).equalTo("chatID", chatId).findAll().deleteAllFromRealm()
    }

    /**
     * Messages still being sent when the app goes away will never be confirmed: they are marked
     * failed, so the chat offers to resend them.
     */
    fun notifyMessageSendingFailed() = write { realm ->
        realm.where(DBMessageModel::class.java)
            .equalTo("messageState", Message.MessageState.SENDING.toString().lowercase())
            .findAll()
            .forEach { it.messageState = Message.MessageState.FAILED.toString().lowercase() }
    }

    private fun deleteMessage(realm: Realm, message: Message) {
        message.tempId?.let { tempId ->
            realm.where(DBMessageModel::class.java).equalTo("tempID", tempId).findAll().deleteAllFromRealm()
        }
        message.id?.let { id ->
            realm.where(DBMessageModel::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
        }
    }

    private fun toMessage(model: DBMessageModel): Message = Message().apply {
        id = model.id
        tempId = model.tempID
        userID = model.userID
        chatID = model.chatID
        text = model.text
        state = model.messageState
        timestamp = model.sentDate?.time?.div(1000)
        model.attachments.forEach { media ->
            attachments.add(Attachment().apply {
                type = media.type
                url = media.url
                height = media.height
                width = media.width
                thumbnail = media.thumbnail
                durationSec = media.duration
            })
        }
    }

    /* Chats */

    fun getChat(chatId: Long?): Chat? = withRealm { realm ->
        realm.where(DBChatModel::class.java).equalTo("id", chatId).findFirst()?.let { toChat(it) }
    }

    val chats: List<Chat>
        get() = withRealm { realm -> realm.where(DBChatModel::class.java).findAll().map { toChat(it) } }

    /**
     * The list of a refresh replaces the stored chats, and with them the users of each chat.
     */
    fun saveChats(chats: List<Chat>) = write { realm ->
        realm.where(DBChatModel::class.java).findAll().deleteAllFromRealm()
        chats.forEach { chat ->
            realm.copyToRealmOrUpdate(DBChatModel().createChat(chat))
            chat.users?.let { users ->
                realm.where(DBUserModel::class.java).equalTo("chatID", chat.id ?: 0L).findAll().deleteAllFromRealm()
                users.forEach { realm.copyToRealm(DBUserModel().createUser(it, chat.id)) }
            }
        }
    }

    fun removeChat(chatId: Long?) = write { realm ->
        realm.where(DBChatModel::class.java).equalTo("id", chatId).findAll().deleteAllFromRealm()
    }

    private fun toChat(model: DBChatModel): Chat = Chat().apply {
        id = model.id
        title = model.title
        photo = model.photo
        type = model.type
        unreadMessagesCount = model.unreadCount
        lastActivity = model.activeTime
        lastMessageId = model.lastMessageID
        isReadOnly = model.readOnly
    }

    /* Users of chats */

    fun getUsersFromChat(chatId: Long?): List<UserModel>? = withRealm { realm ->
        realm.where(DBUserModel::class.java).equalTo("chatID", chatId ?: 0L).findAll().map { user ->
            UserModel().apply {
                id = user.id
                firstName = user.firstName
                lastName = user.lastName
                username = user.username
                email = user.email
                photo = user.photo
            }
        }
    }

    fun saveUsersToChat(users: List<UserModel>, chatId: Long?) = write { realm ->
        users.forEach { realm.copyToRealm(DBUserModel().createUser(it, chatId)) }
    }

    fun removeUsersFromChat(chatId: Long?) = write { realm ->
        realm.where(DBUserModel::class.java).equalTo("chatID", chatId ?: 0L).findAll().deleteAllFromRealm()
    }

    /**
     * Nothing of the previous account may stay on the device.
     */
    fun logout() = write { realm ->
        realm.deleteAll()
    }

    companion object {
        private const val DB_NAME = "feedc.realm"
        // DBMigration brings older files up to this version.
        private const val SCHEMA_VERSION = 6L

        private var instance: RealmManager? = null

        /**
         * Null only while no context has ever been given.
         */
        @Synchronized
        fun getInstance(context: Context?): RealmManager? {
            if (instance == null && context != null) {
                instance = RealmManager(context.applicationContext ?: context)
            }
            return instance
        }
    }
}
