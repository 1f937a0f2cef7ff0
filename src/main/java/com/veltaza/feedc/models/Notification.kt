/*
 * Holds one notification (ids, texts, an optional Open target and a list of Actions) and carries
 * it through Android Parcels, while Gson maps the snake_case keys marked with SerializedName. Each
 * of the three classes writes its fields in writeToParcel and reads them back in its Parcel
 * constructor in the same order, so a field added on one side must go at the same position on the
 * other. The outer object nests Open with writeParcelable and the Actions with writeTypedList.
 * Both are rebuilt through the nested CREATOR objects.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@Suppress("UNCHECKED_CAST")
class Notification() : Parcelable {
    var id: Long? = null
    var timestamp: Long? = null
    var title: String? = null
    var photo: String? = null
    var subtitle: String? = null
    var actions: List<Action>? = ArrayList()
    var open : Open? = null

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue, which stores a type tag, so a null id survives the
        // round trip; as? gives null instead of throwing if the stored value is not a Long.
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        timestamp = parcel.readValue(Long::class.java.classLoader) as? Long
        title = parcel.readString()
        photo = parcel.readString()
        subtitle = parcel.readString()
        // readParcelable gives null when writeParcelable was handed a null open, so a missing
        // target stays missing.
        open = parcel.readParcelable(Open::class.java.classLoader)
        // Reads the count and elements that writeTypedList wrote, building each through Action's
        // CREATOR; a list written as null reads back as null.
        actions = parcel.createTypedArrayList(Notification.Action)
    }

    class Open() : Parcelable {
        var type : String? = null
        var id : String? = null
        /**
         * Filled from the JSON key comment_id.
         */
        @SerializedName("comment_id")
        var commentID : String? = null
        constructor(parcel: Parcel) : this() {
            type = parcel.readString()
            id = parcel.readString()
            commentID = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(id)
            parcel.writeString(commentID)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * A companion object named CREATOR becomes the static CREATOR field that Android looks up
         * to rebuild Open from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<Open> {
            override fun createFromParcel(parcel: Parcel): Open {
                return Open(parcel)
            }

            override fun newArray(size: Int): Array<Open?> {
                return arrayOfNulls(size)
            }
        }

    }
    class Action() : Parcelable {
        var action: String? = null
        var title: String? = null
        /**
         * Filled from the JSON key notification_id.
         */
        @SerializedName("notification_id")
        var notificationID : Long? = null

        constructor(parcel: Parcel) : this() {
            action = parcel.readString()
            title = parcel.readString()
            // Nullable Long, read through readValue to match the writeValue in writeToParcel.
            notificationID = parcel.readValue(Long::class.java.classLoader) as? Long
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(action)
            parcel.writeString(title)
            parcel.writeValue(notificationID)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Action> {
            override fun createFromParcel(parcel: Parcel): Action {
                return Action(parcel)
            }

            override fun newArray(size: Int): Array<Action?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(timestamp)
        parcel.writeString(title)
        parcel.writeString(photo)
        parcel.writeString(subtitle)
        // Written as class name plus contents, and null is accepted; this position must match the
        // readParcelable call in the Parcel constructor.
        parcel.writeParcelable(open, flags)
        // Writes the size, then each Action through its own writeToParcel.
        parcel.writeTypedList(actions)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel): Notification {
            return Notification(parcel)
        }

        override fun newArray(size: Int): Array<Notification?> {
            return arrayOfNulls(size)
        }
    }

}
