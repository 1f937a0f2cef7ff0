/*
 * Holds one feed's paging state as decoded by Gson from the JSON keys named in the annotations,
 * and moves it between Android components as a Parcel. writeToParcel and the Parcel constructor
 * must handle the seven fields in the same order, since a Parcel carries no field names.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Feed : Parcelable {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("page_token")
    var pageToken: String? = null

    /**
     * The counters are nullable Ints, so they go through writeValue and readValue, which record a
     * type tag and let a null survive the round trip.
     */
    @SerializedName("has_more")
    var hasMore: Int? = 0

    @SerializedName("autoload")
    var autoLoad: Int? = 0

    @SerializedName("new_posts_count")
    var newPostCount: Int? = 0

    @SerializedName("map")
    var mapObject: MapObject? = null

    constructor()

    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        name = parcel.readString()
        pageToken = parcel.readString()
        // The safe cast yields null rather than throwing if the value read back is not an Int.
        hasMore = parcel.readValue(Int::class.java.classLoader) as? Int
        autoLoad = parcel.readValue(Int::class.java.classLoader) as? Int
        newPostCount = parcel.readValue(Int::class.java.classLoader) as? Int
        mapObject = parcel.readParcelable(MapObject::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(pageToken)
        parcel.writeValue(hasMore)
        parcel.writeValue(autoLoad)
        parcel.writeValue(newPostCount)
        parcel.writeParcelable(mapObject, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Because the companion object is itself named CREATOR, it becomes the static creator field
     * that Android looks up when rebuilding a Feed from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Feed> {
        override fun createFromParcel(parcel: Parcel): Feed {
            return Feed(parcel)
        }

        override fun newArray(size: Int): Array<Feed?> {
            return arrayOfNulls(size)
        }
    }
}
