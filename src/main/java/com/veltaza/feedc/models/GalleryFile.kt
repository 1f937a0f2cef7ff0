/*
 * Holds one media item's Uri, type string, duration, timestamp, counter and pixel size so it can
 * be passed between Android components as a Parcel.
 */
package com.veltaza.feedc.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class GalleryFile : Parcelable {
    var imageUri: Uri? = null
    var mediaType: String? = null
    var durationMillis: Long = 0
    var modifytimeStamp: Long = 0
    var counter: Int = 0
    var width: Int = 0
    var height: Int = 0

    constructor() {}

    constructor(`in`: Parcel) : this() {
        // Uri is itself Parcelable, so it is read back with its own class loader, and a null Uri
        // written by writeParcelable reads back as null.
        imageUri = `in`.readParcelable(Uri::class.java.getClassLoader())
        mediaType = `in`.readString()
        durationMillis = `in`.readLong()
        modifytimeStamp = `in`.readLong()
        counter = `in`.readInt()
        width = `in`.readInt()
        height = `in`.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the Parcel constructor: the Uri, then the type, then the two
     * longs, then the three ints.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(imageUri, flags)
        dest.writeString(mediaType)
        dest.writeLong(durationMillis)
        dest.writeLong(modifytimeStamp)
        dest.writeInt(counter)
        dest.writeInt(width)
        dest.writeInt(height)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GalleryFile> = object : Parcelable.Creator<GalleryFile> {
            override fun createFromParcel(`in`: Parcel): GalleryFile {
                return GalleryFile(`in`)
            }

            override fun newArray(size: Int): Array<GalleryFile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
