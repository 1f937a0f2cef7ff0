/*
 * The data needed to open one item in a media viewer: its URL, a numeric media type and a stream
 * flag. All three are written and read in the same order, and the flag is carried as a byte.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class MediaViewerModel() : Parcelable{

    var url  : String? = null
    var mediaType : Int = 0
    var isStream : Boolean = false

   constructor(parcel: Parcel) : this() {
        url = parcel.readString()
        mediaType = parcel.readInt()
        // Any nonzero byte reads as true, while writeToParcel writes only 1 or 0.
        isStream = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(mediaType)
        parcel.writeByte(if (isStream) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MediaViewerModel> {
        override fun createFromParcel(parcel: Parcel): MediaViewerModel {
            return MediaViewerModel(parcel)
        }

        override fun newArray(size: Int): Array<MediaViewerModel?> {
            return arrayOfNulls(size)
        }
    }
}
