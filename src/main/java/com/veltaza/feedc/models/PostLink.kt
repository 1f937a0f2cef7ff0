/*
 * Holds one post attachment's link, media, playback and upload state and passes it between Android
 * components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR calls that constructor when the system rebuilds an
 * instance, so adding or reordering a field means changing both sides together.
 */
package com.veltaza.feedc.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class PostLink() : Parcelable {
    /**
     * Each new instance gets a fresh random id, and the parcel constructor then replaces it with
     * the written value, so a rebuilt copy keeps the sender's id.
     */
    var attachmentId: String? = UUID.randomUUID().toString()
    var url: String? = null
    var id:String? = null
    var thumbnailUrl:String? = null
    var image:String? = null
    var title:String? = null
    var domain:String? = null
    var name:String? = null
    var linkType = 0
    var width = 0
    var height = 0
    var length: String? = null
    var isCover = false
    var fileUri: Uri? = null
    var uploadID: String? = null
    var isSelected = false
    var isAutoPlay = false
    var isMuted =true
    var playButtonSize:Int? = null
    var currentDurationMillis:Long = 0
    var isVideoUploaded =false
    /**
     * This list is not written to the parcel, so an instance rebuilt from a parcel starts with an
     * empty list.
     */
    var chunkList: MutableList<ChunkModel> = mutableListOf()

    /**
     * Each read must match the type and position of its write in writeToParcel, because a mismatch
     * shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        attachmentId = parcel.readString()
        url = parcel.readString()
        id = parcel.readString()
        thumbnailUrl = parcel.readString()
        image = parcel.readString()
        title = parcel.readString()
        domain = parcel.readString()
        name = parcel.readString()
        linkType = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        length = parcel.readString()
        isCover = parcel.readByte() != 0.toByte()
        @Suppress("DEPRECATION")
        fileUri = parcel.readParcelable(Uri::class.java.classLoader)
        uploadID = parcel.readString()
        isSelected = parcel.readByte() != 0.toByte()
        isAutoPlay = parcel.readByte() != 0.toByte()
        isMuted = parcel.readByte() != 0.toByte()
        // readValue gives back null when null was written, so an unset size stays null instead of
        // becoming 0.
        playButtonSize = parcel.readValue(Int::class.java.classLoader) as? Int
        currentDurationMillis = parcel.readLong()
        isVideoUploaded = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attachmentId)
        parcel.writeString(url)
        parcel.writeString(id)
        parcel.writeString(thumbnailUrl)
        parcel.writeString(image)
        parcel.writeString(title)
        parcel.writeString(domain)
        parcel.writeString(name)
        parcel.writeInt(linkType)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(length)
        // Booleans are stored as one byte, 1 for true and 0 for false, and any non-zero byte is
        // read back as true.
        parcel.writeByte(if (isCover) 1 else 0)
        parcel.writeParcelable(fileUri, flags)
        parcel.writeString(uploadID)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeByte(if (isAutoPlay) 1 else 0)
        parcel.writeByte(if (isMuted) 1 else 0)
        // writeValue stores a type tag ahead of the number, which is what lets a null size be
        // written.
        parcel.writeValue(playButtonSize)
        parcel.writeLong(currentDurationMillis)
        parcel.writeByte(if (isVideoUploaded) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PostLink> {
        override fun createFromParcel(parcel: Parcel): PostLink {
            return PostLink(parcel)
        }

        override fun newArray(size: Int): Array<PostLink?> {
            return arrayOfNulls(size)
        }
    }

}
