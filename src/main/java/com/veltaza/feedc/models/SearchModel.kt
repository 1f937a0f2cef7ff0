/*
 * Holds one search entry with its post, hashtag, result and list of places, and passes it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor handle the eight
 * fields in the same order, which the parcel format depends on, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class SearchModel() : Parcelable {
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        post = parcel.readParcelable(PostModel::class.java.classLoader)
        hashtag = parcel.readParcelable(Hashtag::class.java.classLoader)
        result = parcel.readParcelable(SearchResult::class.java.classLoader)
        // A null placeList is written by writeTypedList as a -1 length, and createTypedArrayList
        // turns that back into null rather than an empty list; swapping any read shifts every
        // later value.
        placeList = parcel.createTypedArrayList(SearchResult)
        title = parcel.readString()
        resultCount = parcel.readInt()
        tabHeaderIndex = parcel.readInt()
    }

    var type: String? = null
    var post: PostModel? = null
    var hashtag: Hashtag? = null
    var result: SearchResult? = null
    var placeList: List<SearchResult>? = ArrayList()
    var title: String? = null
    var resultCount: Int = 0
    var tabHeaderIndex: Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeParcelable(post, flags)
        parcel.writeParcelable(hashtag, flags)
        parcel.writeParcelable(result, flags)
        parcel.writeTypedList(placeList)
        parcel.writeString(title)
        parcel.writeInt(resultCount)
        parcel.writeInt(tabHeaderIndex)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchModel> {
        override fun createFromParcel(parcel: Parcel): SearchModel {
            return SearchModel(parcel)
        }

        override fun newArray(size: Int): Array<SearchModel?> {
            return arrayOfNulls(size)
        }
    }


}
