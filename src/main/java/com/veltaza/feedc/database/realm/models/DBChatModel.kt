/*
 * Realm-stored chat row, filled from a Chat by createChat, which overwrites every field and
 * returns the same object for chaining.
 */
package com.veltaza.feedc.database.realm.models

import com.veltaza.feedc.models.Chat
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class DBChatModel: RealmObject() {
    @Index
    @PrimaryKey
    var id: Long? = null

    var title: String? = null
    var photo: String? = null
    var type: String? = null
    var unreadCount: Int? = 0
    var activeTime: Long? = null
    var lastMessageID: Long? = null
    var readOnly: Int? = 0

    /**
     * With a null chat every field becomes null, including unreadCount and readOnly despite their
     * 0 defaults.
     */
    fun createChat(chat: Chat?): DBChatModel {
        id = chat?.id
        title = chat?.title
        photo = chat?.photo
        unreadCount = chat?.unreadMessagesCount
        activeTime = chat?.lastActivity
        lastMessageID = chat?.lastMessageId
        readOnly = chat?.isReadOnly
        type = chat?.type
        return this
    }
}
