/*
 * Describes one mention attached to a post and passes it between Android components as a
 * Parcelable, with the parcel constructor reading attachmentId, mentionId, displayName and
 * mentionType in the same order that writeToParcel writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class PostMention() : Parcelable {
    //**id of the mention attachment**//
    var attachmentId: String? = UUID.randomUUID().toString()
    var mentionId: String? = null
    var displayName: String? = null
    var mentionType = 0

    /**
     * The no-argument constructor runs first, so a random attachmentId is generated and then
     * overwritten by the value read from the parcel.
     */
    constructor(parcel: Parcel) : this() {
        attachmentId = parcel.readString()
        mentionId = parcel.readString()
        displayName = parcel.readString()
        mentionType = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attachmentId)
        parcel.writeString(mentionId)
        parcel.writeString(displayName)
        parcel.writeInt(mentionType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PostMention> {
        override fun createFromParcel(parcel: Parcel): PostMention {
            return PostMention(parcel)
        }

        override fun newArray(size: Int): Array<PostMention?> {
            return arrayOfNulls(size)
        }
    }


}
