/*
 * Describes a group of search results with paging data, parsed by Gson and passed as a Parcelable.
 * The parcel carries type, title, pageToken, hasMore and count, read back in that same order,
 * while results is filled from JSON.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SearchSection() : Parcelable {
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        title = parcel.readString()
        pageToken = parcel.readString()
        // writeValue tags the value's type, so a null hasMore reads back as null.
        hasMore = parcel.readValue(Int::class.java.classLoader) as? Int
        count = parcel.readInt()
    }

    @SerializedName("type")
    var type: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("has_more")
    var hasMore: Int? = 0

    @SerializedName("page_token")
    var pageToken: String? = null

    @SerializedName("count")
    var count: Int = 0

    /**
     * Starts as an empty list when built by the no-arg constructor, so it can be iterated before
     * Gson fills it.
     */
    @SerializedName("results")
    var results: List<SearchResult> = ArrayList()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(pageToken)
        parcel.writeValue(hasMore)
        parcel.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchSection> {
        override fun createFromParcel(parcel: Parcel): SearchSection {
            return SearchSection(parcel)
        }

        override fun newArray(size: Int): Array<SearchSection?> {
            return arrayOfNulls(size)
        }
    }
}
