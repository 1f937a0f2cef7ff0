/*
 * Wraps a single image URL so it can be passed as a Parcelable; writeToParcel writes the string,
 * the Parcel constructor reads it back, and CREATOR builds instances through that constructor.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class ShareImageLink() : Parcelable {
    /**
     * May be null; writeString and readString keep null as null.
     */
    var url: String? = null

    constructor(parcel: Parcel) : this() {
        url = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShareImageLink> {
        override fun createFromParcel(parcel: Parcel): ShareImageLink {
            return ShareImageLink(parcel)
        }

        override fun newArray(size: Int): Array<ShareImageLink?> {
            return arrayOfNulls(size)
        }
    }
}
