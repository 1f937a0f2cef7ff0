/*
 * A selectable category that survives Parcel round trips, keeping the local isSelected choice with
 * it.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A feed category offered on the personalize screen. isSelected is local state.
 */
class Interest() : Parcelable {
    @SerializedName("id") var id: String? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("subtitle") var subtitle: String? = null
    /**
     * Without SerializedName, Gson still maps a key named isSelected to this field; when the key
     * is absent, the field keeps false.
     */
    var isSelected: Boolean = false

    /**
     * Reads in writeToParcel's order: three strings, then the byte.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        subtitle = parcel.readString()
        // The flag travels as a single byte, 1 or 0; any non-zero byte reads back as true.
        isSelected = parcel.readByte().toInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeByte((if (isSelected) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Interest> {
        override fun createFromParcel(parcel: Parcel): Interest {
            return Interest(parcel)
        }

        override fun newArray(size: Int): Array<Interest?> {
            return arrayOfNulls(size)
        }
    }
}
