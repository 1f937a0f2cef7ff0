/*
 * Holds a stream's id together with its view, like and dislike counts as Gson parses them, and
 * moves them between Android components as a Parcelable. All four fields are Long? and written
 * with writeValue, so any of them may be null after parsing or after unparcelling. The constructor
 * reads them back in the same order they are written.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class StreamStatus : Parcelable {

    @SerializedName("stream_id")
    var streamId: Long? = null

    @SerializedName("views_count")
    var viewsCount: Long? = null

    /**
     * Unlike the counts in Stream, likes and dislikes here are Long? rather than Int?.
     */
    @SerializedName("likes_count")
    var likesCount: Long? = null

    @SerializedName("dislikes_count")
    var dislikesCount: Long? = null

    constructor() {}

    constructor(`in`: Parcel) {
        this.streamId = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.viewsCount = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.likesCount = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.dislikesCount = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcel constructor expects the order streamId, viewsCount, likesCount, dislikesCount.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(this.streamId)
        dest.writeValue(this.viewsCount)
        dest.writeValue(this.likesCount)
        dest.writeValue(this.dislikesCount)
    }

    companion object CREATOR : Parcelable.Creator<StreamStatus> {
        override fun createFromParcel(source: Parcel): StreamStatus {
            return StreamStatus(source)
        }

        override fun newArray(size: Int): Array<StreamStatus?> {
            return arrayOfNulls(size)
        }
    }
}
