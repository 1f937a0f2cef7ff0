/*
 * Carries one notification setting (a type, a title and an enabled flag held as a nullable Int)
 * through Android Parcels. The Parcel constructor reads the fields in the order writeToParcel
 * writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

@Suppress("UNCHECKED_CAST")
class NotificationSettings() : Parcelable {
    var type: String? = null
    var title: String? = null
    /**
     * Starts at 0 and is written with writeValue rather than writeInt, so a null set later
     * survives the parcel round trip.
     */
    var enabled: Int? = 0
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        title = parcel.readString()
        // as? Int turns a stored value of another type into null instead of throwing.
        enabled = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeValue(enabled)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationSettings> {
        override fun createFromParcel(parcel: Parcel): NotificationSettings {
            return NotificationSettings(parcel)
        }

        override fun newArray(size: Int): Array<NotificationSettings?> {
            return arrayOfNulls(size)
        }
    }

}
