/*
 * Carries a post's place name, place id and country code between Android components as a
 * Parcelable, with the parcel constructor reading the three strings in the same order that
 * writeToParcel writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class PostLocation() : Parcelable {
    var placeName: String? = null
    var placeId: String? = null
    var countryCode: String? = null

    constructor(parcel: Parcel) : this() {
        placeName = parcel.readString()
        placeId = parcel.readString()
        countryCode = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeName)
        parcel.writeString(placeId)
        parcel.writeString(countryCode)
    }

    /**
     * Returning 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PostLocation> {
        override fun createFromParcel(parcel: Parcel): PostLocation {
            return PostLocation(parcel)
        }

        override fun newArray(size: Int): Array<PostLocation?> {
            return arrayOfNulls(size)
        }
    }
}
