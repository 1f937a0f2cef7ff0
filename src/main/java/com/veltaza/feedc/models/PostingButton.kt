/*
 * Describes a posting button with type, title, photo and an is_new value, filled from JSON by Gson
 * and passed through a Parcel in the order type, title, photo, isNew.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PostingButton() : Parcelable {
    var type: String? = null
    var title: String? = null
    var photo: String? = null
    /**
     * Gson maps the JSON key is_new here; the value stays an Int, not a Boolean.
     */
    @SerializedName("is_new")
    var isNew: Int = 0

    // Parcelable implementation
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        title = parcel.readString()
        photo = parcel.readString()
        isNew = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(photo)
        parcel.writeInt(isNew)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PostingButton> {
        override fun createFromParcel(parcel: Parcel): PostingButton = PostingButton(parcel)
        override fun newArray(size: Int): Array<PostingButton?> = arrayOfNulls(size)
    }
}
