/*
 * Summarizes a stream as an id, a list of thumbnail strings, a url and a title, built by Gson and
 * passed as a Parcelable. The constructor reads the fields in the same order that writeToParcel
 * writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class StreamPreview : Parcelable {

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("thumbnails")
    var thumbnails: List<String>? = ArrayList()

    /**
     * Filled from the JSON key "url", whereas Stream uses "stream_url" for its property of the
     * same name.
     */
    @SerializedName("url")
    var streamUrl: String? = null

    var title: String? = null

    constructor() {}

    constructor(`in`: Parcel) {
        this.id = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        // createStringArrayList turns a list written as null back into null rather than an empty
        // list.
        this.thumbnails = `in`.createStringArrayList()
        this.streamUrl = `in`.readString()
        this.title = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(this.id)
        dest.writeStringList(this.thumbnails)
        dest.writeString(this.streamUrl)
        dest.writeString(this.title)
    }

    companion object CREATOR : Parcelable.Creator<StreamPreview> {
        override fun createFromParcel(source: Parcel): StreamPreview {
            return StreamPreview(source)
        }

        override fun newArray(size: Int): Array<StreamPreview?> {
            return arrayOfNulls(size)
        }
    }

}
