/*
 * Carries one chat message tied to a stream, parsed by Gson and passed between Android components
 * as a Parcelable. The Parcel constructor reads id, streamId, message, tempId, timestamp and user
 * in the same order that writeToParcel writes them. Every numeric field goes through
 * writeValue/readValue, so a null id, stream id or timestamp stays null.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class StreamMessage : Parcelable {

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("stream_id")
    var streamId: Long? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("temp_id")
    var tempId: String? = null

    @SerializedName("timestamp")
    var timestamp: Long? = null

    @SerializedName("user")
    var user: UserModel? = null

    constructor() {}

    constructor(`in`: Parcel) {
        this.id = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.streamId = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.message = `in`.readString()
        this.tempId = `in`.readString()
        this.timestamp = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.user = `in`.readParcelable<Parcelable>(UserModel::class.java.classLoader) as UserModel?
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This must stay in step with the Parcel constructor. The Long? fields are written as boxed
     * values, so a null id still takes up its slot, and the fields after it still line up.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(this.id)
        dest.writeValue(this.streamId)
        dest.writeString(this.message)
        dest.writeString(this.tempId)
        dest.writeValue(this.timestamp)
        dest.writeParcelable(this.user, flags)
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an all-null array
     * of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<StreamMessage> {
        override fun createFromParcel(source: Parcel): StreamMessage {
            return StreamMessage(source)
        }

        override fun newArray(size: Int): Array<StreamMessage?> {
            return arrayOfNulls(size)
        }
    }
}
