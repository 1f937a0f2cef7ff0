/*
 * Marks a tagged word in text with its start and end positions and a link, and passes it as a
 * Parcelable. The parcel carries word, start, end and link, read back in that same order.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.models.enums.SocialTagType

class SocialTag() : Parcelable {

    var type: SocialTagType? = null
    var word: CharSequence? = null
    var start: Int = 0
    var end: Int = 0
    var link: String? = null


    constructor(parcel: Parcel) : this() {
        word = parcel.readString()
        start = parcel.readInt()
        end = parcel.readInt()
        link = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // toString drops any span styling on word, so the copy read back holds a plain String;
        // null stays null.
        parcel.writeString(word?.toString())
        parcel.writeInt(start)
        parcel.writeInt(end)
        parcel.writeString(link)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SocialTag> {
        override fun createFromParcel(parcel: Parcel): SocialTag {
            return SocialTag(parcel)
        }

        override fun newArray(size: Int): Array<SocialTag?> {
            return arrayOfNulls(size)
        }
    }


}
