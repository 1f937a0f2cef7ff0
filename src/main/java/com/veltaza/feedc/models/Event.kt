/*
 * Carries an event between components as a Parcelable as well as reading it from JSON; the Parcel
 * constructor must read the twelve fields in the same order, and with the same methods, that
 * writeToParcel uses, or every later field is misread.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * An event of event/list.php and event/get.php. timestamp is in seconds; isFollowing is 0/1.
 * Date header cells of the event list are Events with a negative id.
 */
class Event() : Parcelable {
    @SerializedName("id") var id: Long? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("description") var description: String? = null
    @SerializedName("photo") var photo: String? = null
    @SerializedName("timestamp") var timestamp: Long? = null
    @SerializedName("ticket_url") var ticketURL: String? = null
    @SerializedName("share_url") var shareURL: String? = null
    @SerializedName("place") var place: Attachment? = null
    @SerializedName("city_place") var cityPlace: Attachment? = null
    @SerializedName("user") var user: UserModel? = null
    @SerializedName("interested_title") var interestedTitle: String? = null
    /**
     * A Kotlin property named isFollowing would get the JVM accessors isFollowing() and
     * setFollowing(), clashing with the two functions below; JvmName moves them to getIsFollowing
     * and setIsFollowing.
     */
    @SerializedName("is_following")
    @get:JvmName("getIsFollowing") @set:JvmName("setIsFollowing")
    var isFollowing: Int? = 0

    fun isFollowing(): Int? = isFollowing

    fun setFollowing(following: Int?) {
        isFollowing = following
    }

    constructor(parcel: Parcel) : this() {
        // Boxed numbers use writeValue and readValue, which tag the type so that null survives;
        // as? gives null if a value of another type was written.
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        title = parcel.readString()
        description = parcel.readString()
        photo = parcel.readString()
        timestamp = parcel.readValue(Long::class.java.classLoader) as? Long
        ticketURL = parcel.readString()
        shareURL = parcel.readString()
        // Nested parcelables are read with their own class's loader; a null written by
        // writeParcelable reads back as null.
        place = parcel.readParcelable(Attachment::class.java.classLoader)
        cityPlace = parcel.readParcelable(Attachment::class.java.classLoader)
        user = parcel.readParcelable(UserModel::class.java.classLoader)
        interestedTitle = parcel.readString()
        isFollowing = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(photo)
        parcel.writeValue(timestamp)
        parcel.writeString(ticketURL)
        parcel.writeString(shareURL)
        // The flags are passed on, so the nested objects are written in the same context as this
        // one.
        parcel.writeParcelable(place, flags)
        parcel.writeParcelable(cityPlace, flags)
        parcel.writeParcelable(user, flags)
        parcel.writeString(interestedTitle)
        parcel.writeValue(isFollowing)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Event> {
        override fun createFromParcel(parcel: Parcel): Event {
            return Event(parcel)
        }

        override fun newArray(size: Int): Array<Event?> {
            return arrayOfNulls(size)
        }
    }
}
