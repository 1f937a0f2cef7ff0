/*
 * A hashtag suggestion that adds the hashtag text and its post count to Mention, and uses that
 * text in place of title for both the suggestion list and the inserted span. Its own two values
 * are parceled after Mention's five strings, and the Parcel constructor reads all seven in that
 * same order.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.utils.mentions.mentions.Mentionable
import com.google.gson.annotations.SerializedName

class HashtagMention() : Mention() {
    @SerializedName("text") var text : String? = null
    @SerializedName("posts_count") var postCount :  Long? = null

    constructor(parcel: Parcel) : this() {
        // Mention's fields are written first by super.writeToParcel
        title = parcel.readString()
        subtitle = parcel.readString()
        photo = parcel.readString()
        type = parcel.readString()
        id = parcel.readString()
        text = parcel.readString()
        // writeValue and readValue carry a null count through as null rather than as zero.
        postCount = parcel.readValue(Long::class.java.classLoader) as? Long
    }


    override fun getSuggestiblePrimaryText(): String {
        return text ?: ""
    }

    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode?): String {
        return text ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(text)
        parcel.writeValue(postCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HashtagMention> {
        override fun createFromParcel(parcel: Parcel): HashtagMention {
            return HashtagMention(parcel)
        }

        override fun newArray(size: Int): Array<HashtagMention?> {
            return arrayOfNulls(size)
        }
    }
}
