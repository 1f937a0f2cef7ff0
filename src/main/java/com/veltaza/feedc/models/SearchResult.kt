/*
 * Describes one search hit parsed by Gson from snake_case JSON keys, and passes it between
 * components as a Parcelable. The Parcel constructor reads the eight fields in the order
 * writeToParcel writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SearchResult() : Parcelable {
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        id = parcel.readString()
        title = parcel.readString()
        subtitle = parcel.readString()
        photo = parcel.readString()
        // writeValue stores a type tag with the value, so a null isVerified survives the round
        // trip, and as? Int keeps it null instead of throwing.
        isVerified = parcel.readValue(Int::class.java.classLoader) as? Int
        isPopular = parcel.readValue(Int::class.java.classLoader) as? Int
        isFollowing = parcel.readInt()
    }

    @SerializedName("type")
    var type: String? = null

    @SerializedName("id")
    var id: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("subtitle")
    var subtitle: String? = null

    @SerializedName("photo")
    var photo: String? = null

    /**
     * Defaults to 0 when the JSON omits the key; an explicit JSON null makes it null, which is why
     * it is nullable.
     */
    @SerializedName("is_verified")
    var isVerified: Int? = 0

    @SerializedName("is_popular")
    var isPopular: Int? = 0

    /**
     * Non-null, so it goes through writeInt and readInt rather than writeValue.
     */
    @SerializedName("is_following")
    var isFollowing: Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(photo)
        parcel.writeValue(isVerified)
        parcel.writeValue(isPopular)
        parcel.writeInt(isFollowing)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchResult> {
        override fun createFromParcel(parcel: Parcel): SearchResult {
            return SearchResult(parcel)
        }

        override fun newArray(size: Int): Array<SearchResult?> {
            return arrayOfNulls(size)
        }
    }
}
