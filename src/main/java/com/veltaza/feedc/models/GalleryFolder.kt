/*
 * Describes a group of media files by bucketId, bucketName, file count and cover Uri, and can be
 * passed between components as a Parcel. Its identity comes from bucketId alone.
 */
package com.veltaza.feedc.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

class GalleryFolder : Parcelable {
    var bucketId: String? = null
    var bucketName: String? = null
    var filesCount: Int = 0
    var cover: Uri? = null

    constructor() {}

    constructor(`in`: Parcel) : this() {
        bucketId = `in`.readString()
        bucketName = `in`.readString()
        filesCount = `in`.readInt()
        cover = `in`.readParcelable(Uri::class.java.getClassLoader())
    }

    /**
     * TextUtils.equals treats two null ids as equal, so folders with no bucketId compare equal to
     * each other. Name, count and cover are ignored: for example, two folders with the same
     * bucketId but counts of 3 and 5 are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is GalleryFolder) {
            TextUtils.equals(other.bucketId, bucketId)
        } else {
            false
        }
    }

    /**
     * Hashes only bucketId, with null giving 0, so that it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return bucketId?.hashCode() ?: 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bucketId)
        dest.writeString(bucketName)
        dest.writeInt(filesCount)
        dest.writeParcelable(cover, flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GalleryFolder> = object : Parcelable.Creator<GalleryFolder> {
            override fun createFromParcel(`in`: Parcel): GalleryFolder {
                return GalleryFolder(`in`)
            }

            override fun newArray(size: Int): Array<GalleryFolder?> {
                return arrayOfNulls(size)
            }
        }
    }
}
