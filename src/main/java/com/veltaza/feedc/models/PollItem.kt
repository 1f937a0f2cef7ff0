/*
 * Holds one poll answer (its text, id, selection flag and vote count) and carries it through
 * Android Parcels. writeToParcel and the Parcel constructor keep the same field order, and Poll
 * reads lists of these through this CREATOR.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PollItem() : Parcelable {
    var text: String? = null
    var id: String? = null
    var isSelected: Boolean = false
    /**
     * Filled from the JSON key answerCount; Poll.getAllVotesCount sums this field.
     */
    @SerializedName("answerCount")
    var votesCount: Int = 0

    constructor(parcel: Parcel) : this() {
        text = parcel.readString()
        id = parcel.readString()
        // Read from the single byte written for isSelected: 1 for true, 0 for false.
        isSelected = parcel.readByte() != 0.toByte()
        votesCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(id)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeInt(votesCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PollItem> {
        override fun createFromParcel(parcel: Parcel): PollItem {
            return PollItem(parcel)
        }

        override fun newArray(size: Int): Array<PollItem?> {
            return arrayOfNulls(size)
        }
    }

}
