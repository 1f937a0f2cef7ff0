/*
 * Describes one entry in a user's properties list: type, text and image strings plus an optional
 * nested Open that holds its own type and value. Neither class has @SerializedName, so Gson fills
 * them by field name. Both are Parcelable and read their fields back in the same fixed order they
 * write them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class UserProperties() : Parcelable{
    var type: String? = null

    var text: String? = null

    var image: String? = null

    var open: Open? = null

    constructor(source: Parcel) : this() {
        type = source.readString()
        text = source.readString()
        image = source.readString()
        // Open is read with its own class loader, and a null written by writeParcelable comes back
        // as null.
        open = source.readParcelable(Open::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(type)
            writeString(text)
            writeString(image)
            writeParcelable(open, flags)
        }
    }

    /**
     * Its Parcel constructor reads type and then value, matching the order in its writeToParcel.
     */
    class Open() : Parcelable {
        var type: String? = null

        var value: String? = null

        constructor(source: Parcel) : this() {
            type = source.readString()
            value = source.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeString(type)
                writeString(value)
            }
        }

        companion object CREATOR : Parcelable.Creator<Open> {
            override fun createFromParcel(parcel: Parcel): Open {
                return Open(parcel)
            }

            override fun newArray(size: Int): Array<Open?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Used by UserModel's createTypedArrayList to build each property entry.
     */
    companion object CREATOR : Parcelable.Creator<UserProperties> {
        override fun createFromParcel(parcel: Parcel): UserProperties {
            return UserProperties(parcel)
        }

        override fun newArray(size: Int): Array<UserProperties?> {
            return arrayOfNulls(size)
        }
    }
}
