/*
 * Carries a feed's descriptive text and two activity counts, filled by Gson and passed between
 * components as a Parcel.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class FeedInfo : Parcelable {
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    /**
     * Only the two counts are mapped from snake_case JSON keys, while title, subtitle and
     * description are matched by their own names. A missing count keeps its default of 0.
     */
    @SerializedName("monthly_views_count")
    var monthlyViewsCount: Int = 0
    @SerializedName("weekly_posts_count")
    var weeklyPostsCount: Int = 0

    constructor() {}

    /**
     * Reads the three strings and then the two ints, in the order writeToParcel writes them.
     */
    constructor(`in`: Parcel) : this() {
        title = `in`.readString()
        subtitle = `in`.readString()
        description = `in`.readString()
        monthlyViewsCount = `in`.readInt()
        weeklyPostsCount = `in`.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(description)
        dest.writeInt(monthlyViewsCount)
        dest.writeInt(weeklyPostsCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeedInfo> = object : Parcelable.Creator<FeedInfo> {
            override fun createFromParcel(`in`: Parcel): FeedInfo {
                return FeedInfo(`in`)
            }

            override fun newArray(size: Int): Array<FeedInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
