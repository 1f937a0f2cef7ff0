/*
 * Holds three URLs for a sponsored item and passes them as a Parcelable, writing impressionUrl,
 * postReadUrl and clickUrl in turn and reading them back in the same order.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class Sponsored() : Parcelable {

    /**
     * Each read must match the write order in writeToParcel, since the parcel keeps no field
     * names.
     */
    constructor(parcel: Parcel) : this() {
        impressionUrl = parcel.readString()
        postReadUrl = parcel.readString()
        clickUrl = parcel.readString()
    }

    var impressionUrl: String? = null
    var postReadUrl: String? = null
    var clickUrl: String? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(impressionUrl)
        parcel.writeString(postReadUrl)
        parcel.writeString(clickUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Sponsored> {
        override fun createFromParcel(parcel: Parcel): Sponsored {
            return Sponsored(parcel)
        }

        override fun newArray(size: Int): Array<Sponsored?> {
            return arrayOfNulls(size)
        }
    }
}
