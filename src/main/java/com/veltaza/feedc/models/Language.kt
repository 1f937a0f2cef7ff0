/*
 * A parcelable language entry with a code, a display name, a post count and a use count, in that
 * parcel order. A new entry starts with its name set to K.string.all() and both counts at zero.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.application.K
import com.google.gson.annotations.SerializedName

class Language() : Parcelable {

    @SerializedName("code") var code: String? = null
    @SerializedName("name") var name: String? = K.string.all()
    @SerializedName("posts_count")  var postCount: Long? = null
    var uses: Int? = null

    /**
     * Runs after the property initializers, so the counts start at 0 and 0 instead of null; the
     * Parcel constructor overwrites them afterwards.
     */
    init {
        postCount = 0L
        uses = 0
    }

    constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        name = parcel.readString()
        // A null written by writeValue reads back as null here, so a parceled null count does not
        // return to the init value of 0.
        postCount = parcel.readValue(Long::class.java.classLoader) as? Long
        uses = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeValue(postCount)
        parcel.writeValue(uses)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Language> {
        override fun createFromParcel(parcel: Parcel): Language {
            return Language(parcel)
        }

        override fun newArray(size: Int): Array<Language?> {
            return arrayOfNulls(size)
        }
    }
}
