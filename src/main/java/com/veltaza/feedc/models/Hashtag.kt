/*
 * Carries a hashtag's ids, name, post count and photo URL, and can be passed between components as
 * a Parcel.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

class Hashtag : Parcelable {

    /**
     * Each new instance gets a random attachmentId. The Parcel constructor first runs this() and
     * then overwrites that id with the value read from the parcel.
     */
    var attachmentId:  String? = UUID.randomUUID().toString()
    var id: String? = null
    var name: String? = null
    var postCount: Long? = null
    var photoUrl:String? = null

    constructor() {}

    constructor(`in`: Parcel) : this() {
        attachmentId = `in`.readString()
        id = `in`.readString()
        name = `in`.readString()
        // postCount is nullable, so it uses readValue and writeValue, which keep a null. The safe
        // cast gives null for any value that is not a Long.
        postCount = `in`.readValue(Long::class.java.classLoader) as? Long
        photoUrl = `in`.readString()

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(attachmentId)
        dest.writeString(id)
        dest.writeString(name)
        dest.writeValue(postCount)
        dest.writeString(photoUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Hashtag> = object : Parcelable.Creator<Hashtag> {
            override fun createFromParcel(`in`: Parcel): Hashtag {
                return Hashtag(`in`)
            }

            override fun newArray(size: Int): Array<Hashtag?> {
                return arrayOfNulls(size)
            }
        }
    }

}
