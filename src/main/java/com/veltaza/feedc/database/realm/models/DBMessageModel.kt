/*
 * Realm-stored message with its attachments, built from a Message by createMessage, which turns
 * each attachment into a DBMediaModel and derives a text, audio or media type tag.
 */
package com.veltaza.feedc.database.realm.models

import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.enums.MediaType
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import java.util.Date

open class DBMessageModel: RealmObject() {
    @Index
    var id: Long? = null
    @Index
    var chatID: Long? = null
    var userID: Long? = null
    var text: String? = null
    var messageState: String? = null
    var sentDate: Date? = null
    var attachments: RealmList<DBMediaModel> = RealmList()
    var tempID: String? = null
    var messageType: String? = null

    fun createMessage(message: Message?): DBMessageModel {
        id = message?.id
        userID = message?.userID
        chatID = message?.chatID
        text = message?.text
        messageState = message?.state
        sentDate = Date()
        // Timestamp is in seconds and Date wants milliseconds: 1500 becomes 1,500,000; a missing
        // timestamp gives the epoch.
        sentDate?.time = (message?.timestamp ?: 0) * 1000

        // A null attachment list leaves the current attachments untouched rather than clearing
        // them.
        message?.mediaAttachments?.let { attachments ->
            val list = RealmList<DBMediaModel>()
            attachments.forEach {
                val media = DBMediaModel()
                list.add(media.createMedia(it))
            }
            this.attachments = list
        }
        tempID = message?.tempId
        // Only the first attachment decides the tag: a type equal to the lowercased AUDIO constant
        // name gives audio, any other type gives media.
        messageType = if (message?.mediaAttachments.isNullOrEmpty() || message == null) "text" else if (message.mediaAttachments?.get(0)?.type == MediaType.AUDIO.name.toLowerCase()) "audio" else "media"
        return this
    }
}
