/*
 * Holds one attachment item that Gson fills from JSON and that Android passes between components
 * as a Parcelable. Fields with @SerializedName take their JSON key from the annotation.
 * Unannotated ones such as isStream, format or fileUri fall back to their Kotlin field names when
 * Gson handles them. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so any added or reordered field must change both methods together.
 */
package com.veltaza.feedc.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.UUID

class Attachment() : Parcelable
{
    @SerializedName("attachment_id")
    var attachmentID: Long? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("url")
    var url: String? = null

    // Starts at 0, but it is written with writeValue and read back with as? Int, so a null set
    // here survives a parcel round trip as null rather than 0.
    @SerializedName("height")
    var height: Int? = 0

    @SerializedName("width")
    var width: Int? = 0

    @SerializedName("thumbnail")
    var thumbnail: String? = null

    @SerializedName("duration")
    var durationSec: Long = 0

    @SerializedName("title")
    var title: String? = null

    var isStream: Boolean = false

    @SerializedName("is_cover")
    var isCover: Int = 0

    // Every new instance gets a fresh random UUID string here, including ones built by the Parcel
    // constructor, where this() runs first and the parceled value then replaces it.
    @SerializedName("local_id")
    var localID: String? = UUID.randomUUID().toString()

    var format: String? = null

    @SerializedName("upload_id")
    var uploadID: String? = null


    @SerializedName("place_name")
    var placeName: String? = null

    var timestamp: Long? = null

    var id: String? = null

    @SerializedName("is_removable")
    var isRemovable: Int = 0
    
    @SerializedName("new_posts_count")
    var newPostsCount: Int = 0
    
    @SerializedName("place_type")
    var placeType: String? = null

    @SerializedName("place_type_name")
    var placeTypeName: String? = null

    var map: MapObject? = null

    var subtitle: String? = null

    var photo: String? = null

    @SerializedName("domain")
    var domain: String? = null

    @SerializedName("image")
    var image: String? = null

    var isAutoPlay = false

    var isMuted = true

    var playButtonSize: Int? = null

    var fileUri: Uri? = null
    
    var isCompressionEnable: Boolean = false

    var isSelectedState: Boolean = false

    var audioBytes: ByteArray? = null

    var currentDurationMillis: Long = 0

    var isPlaying: Boolean = false


    // Must read each field with the same method and in the same position as writeToParcel, or
    // every later read is shifted and yields wrong or failing values.
    constructor(parcel: Parcel) : this()
    {
        // readValue returns the boxed value writeValue stored, including null, and as? turns any
        // other type into null instead of throwing.
        attachmentID = parcel.readValue(Long::class.java.classLoader) as? Long
        type = parcel.readString()
        url = parcel.readString()
        height = parcel.readValue(Int::class.java.classLoader) as? Int
        width = parcel.readValue(Int::class.java.classLoader) as? Int
        thumbnail = parcel.readString()
        durationSec = parcel.readLong()
        title = parcel.readString()
        // Booleans travel as a single byte, 1 for true and 0 for false, and any non-zero byte
        // reads as true.
        isStream = parcel.readByte() != 0.toByte()
        isCover = parcel.readInt()
        localID = parcel.readString()
        format = parcel.readString()
        uploadID = parcel.readString()
        placeName = parcel.readString()
        timestamp = parcel.readValue(Long::class.java.classLoader) as? Long
        id = parcel.readString()
        isRemovable = parcel.readInt()
        newPostsCount = parcel.readInt()
        placeType = parcel.readString()
        placeTypeName = parcel.readString()
        // readParcelable gives null when null was written, so map and fileUri keep their absent
        // state.
        map = parcel.readParcelable(MapObject::class.java.classLoader)
        subtitle = parcel.readString()
        photo = parcel.readString()
        domain = parcel.readString()
        image = parcel.readString()
        isAutoPlay = parcel.readByte() != 0.toByte()
        isMuted = parcel.readByte() != 0.toByte()
        playButtonSize = parcel.readValue(Int::class.java.classLoader) as? Int
        fileUri = parcel.readParcelable(Uri::class.java.classLoader)
        isCompressionEnable = parcel.readByte() != 0.toByte()
        isSelectedState = parcel.readByte() != 0.toByte()
        // createByteArray returns null when writeByteArray was given null, so a missing audio
        // buffer stays null.
        audioBytes = parcel.createByteArray()
        currentDurationMillis = parcel.readLong()
        isPlaying = parcel.readByte() != 0.toByte()
    }

    // Nullable numbers go through writeValue so null stays distinct from 0, while non-null
    // primitives such as durationSec and isCover use fixed-size writes.
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeValue(attachmentID)
        parcel.writeString(type)
        parcel.writeString(url)
        parcel.writeValue(height)
        parcel.writeValue(width)
        parcel.writeString(thumbnail)
        parcel.writeLong(durationSec)
        parcel.writeString(title)
        parcel.writeByte(if (isStream) 1 else 0)
        parcel.writeInt(isCover)
        parcel.writeString(localID)
        parcel.writeString(format)
        parcel.writeString(uploadID)
        parcel.writeString(placeName)
        parcel.writeValue(timestamp)
        parcel.writeString(id)
        parcel.writeInt(isRemovable)
        parcel.writeInt(newPostsCount)
        parcel.writeString(placeType)
        parcel.writeString(placeTypeName)
        parcel.writeParcelable(map, flags)
        parcel.writeString(subtitle)
        parcel.writeString(photo)
        parcel.writeString(domain)
        parcel.writeString(image)
        parcel.writeByte(if (isAutoPlay) 1 else 0)
        parcel.writeByte(if (isMuted) 1 else 0)
        parcel.writeValue(playButtonSize)
        parcel.writeParcelable(fileUri, flags)
        parcel.writeByte(if (isCompressionEnable) 1 else 0)
        parcel.writeByte(if (isSelectedState) 1 else 0)
        parcel.writeByteArray(audioBytes)
        parcel.writeLong(currentDurationMillis)
        parcel.writeByte(if (isPlaying) 1 else 0)
    }

    override fun describeContents(): Int
    {
        return 0
    }

    // Named CREATOR so the Android runtime can find it when rebuilding Attachment objects from a
    // parcel.
    companion object CREATOR : Parcelable.Creator<Attachment>
    {
        override fun createFromParcel(parcel: Parcel): Attachment
        {
            return Attachment(parcel)
        }

        override fun newArray(size: Int): Array<Attachment?>
        {
            return arrayOfNulls(size)
        }
    }
}
