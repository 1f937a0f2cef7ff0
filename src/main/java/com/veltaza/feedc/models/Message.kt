/*
 * A chat message parsed from JSON: a server id, a temporary id, the sender, the chat, the text, a
 * timestamp, a state string and its attachments. Attachments are split by type, with location
 * attachments read separately and all other attachments treated as media. The Parcel constructor
 * reads id, tempId, userID, chatID, text, timestamp and state in the same order that writeToParcel
 * writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.models.enums.MediaType
import com.google.gson.annotations.SerializedName

class Message() : Parcelable {
    @SerializedName("id") var id: Long? = null
    @SerializedName("temp_id") var tempId: String? = null
    @SerializedName("user_id") var userID :  Long? = null
    @SerializedName("chat_id") var chatID :  Long? = null
    @SerializedName("message") var text : String? = null
    @SerializedName("timestamp")    var timestamp: Long? = null
    @SerializedName("attachments") var attachments : ArrayList<Attachment>  = ArrayList()
    @SerializedName("state") var state : String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        tempId = parcel.readString()
        userID = parcel.readValue(Long::class.java.classLoader) as? Long
        chatID = parcel.readValue(Long::class.java.classLoader) as? Long
        text = parcel.readString()
        timestamp = parcel.readValue(Long::class.java.classLoader) as? Long
        state = parcel.readString()
    }

    enum class MessageState {
        SENT, READ, SENDING, FAILED
    }

    val mediaAttachments: List<Attachment>? get() {
        // The type is compared with the lowercased enum name, so only an exact match counts as a
        // location and every other attachment is kept as media.
        return attachments?.filter { it.type != MediaType.LOCATION.name.toLowerCase() }
    }

    val locationAttachment: Attachment? get() {
        // Only the first matching attachment is returned, or null when there is none.
        return attachments?.firstOrNull { it.type == MediaType.LOCATION.name.toLowerCase() }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(tempId)
        parcel.writeValue(userID)
        parcel.writeValue(chatID)
        parcel.writeString(text)
        parcel.writeValue(timestamp)
        parcel.writeString(state)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }
    }
}
