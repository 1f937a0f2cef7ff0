/*
 * Holds two nullable strings, who and where, for a repost and writes them to a Parcel in that
 * order.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class RepostModel() : Parcelable {
    var who: String? = null
    var where: String? = null

    // Parcelable implementation
    constructor(parcel: Parcel) : this() {
        // Must match writeToParcel's order, who then where, or the two values swap.
        who = parcel.readString()
        where = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(who)
        parcel.writeString(where)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RepostModel> {
        override fun createFromParcel(parcel: Parcel): RepostModel = RepostModel(parcel)
        override fun newArray(size: Int): Array<RepostModel?> = arrayOfNulls(size)
    }
}
