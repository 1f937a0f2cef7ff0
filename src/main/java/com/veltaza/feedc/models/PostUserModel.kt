/*
 * Carries a post's author, an optional numeric id plus display data and relationship flags, and
 * moves it through a Parcel; PostModel nests it that way, so the read constructor must follow
 * writeToParcel's field order exactly.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class PostUserModel() : Parcelable {
    var userId: Long? = null
    var displayName: String? = null
    var photoUrl: String? = null
    var userName: String? = null
    var isRss: Boolean = false
    var isPopular: Boolean = false
    var isVerified: Boolean = false
    var isFollowing: Boolean = false
    var isBlocked: Boolean = false

    // Parcelable implementation
    constructor(parcel: Parcel) : this() {
        // writeValue stores a type tag, so a null userId survives the round trip and as? Long
        // turns it back into null.
        userId = parcel.readValue(Long::class.java.classLoader) as? Long
        displayName = parcel.readString()
        photoUrl = parcel.readString()
        userName = parcel.readString()
        // Each flag is one byte, non-zero meaning true.
        isRss = parcel.readByte() != 0.toByte()
        isPopular = parcel.readByte() != 0.toByte()
        isVerified = parcel.readByte() != 0.toByte()
        isFollowing = parcel.readByte() != 0.toByte()
        isBlocked = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(userId)
        parcel.writeString(displayName)
        parcel.writeString(photoUrl)
        parcel.writeString(userName)
        parcel.writeByte(if (isRss) 1 else 0)
        parcel.writeByte(if (isPopular) 1 else 0)
        parcel.writeByte(if (isVerified) 1 else 0)
        parcel.writeByte(if (isFollowing) 1 else 0)
        parcel.writeByte(if (isBlocked) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PostUserModel> {
        override fun createFromParcel(parcel: Parcel): PostUserModel = PostUserModel(parcel)
        override fun newArray(size: Int): Array<PostUserModel?> = arrayOfNulls(size)
    }
}
