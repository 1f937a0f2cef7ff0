/*
 * Describes a suggestion entry, either USER or HEADER by type, parsed by Gson and passed as a
 * Parcelable. Both parcel methods handle user, followersCount, about, placeName and tags in that
 * order, and type is not parcelled.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Suggestion : Parcelable {

    var user: UserModel?=null

    @SerializedName("followers_count")
    var followersCount: Int = 0

    var tags: List<String>? = ArrayList()

    var about: String? = null

    @SerializedName("place_name")
    var placeName: String? = null

    /**
     * This field is not written to the parcel, so an unparcelled Suggestion always has type USER,
     * even if it was HEADER.
     */
    var type: SuggestionType = SuggestionType.USER

    constructor() {}

    constructor(`in`: Parcel) {
        this.user =
                `in`.readParcelable<Parcelable>(UserModel::class.java.classLoader) as UserModel?
        this.followersCount = `in`.readInt()
        // tags is read last because writeToParcel writes it last, even though it is declared
        // before about.
        this.about = `in`.readString()
        this.placeName = `in`.readString()
        this.tags = `in`.createStringArrayList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.user, flags)
        dest.writeInt(this.followersCount)
        dest.writeString(this.about)
        dest.writeString(this.placeName)
        dest.writeStringList(this.tags)
    }

    enum class SuggestionType {
        USER,
        HEADER
    }

    companion object CREATOR : Parcelable.Creator<Suggestion> {
        override fun createFromParcel(source: Parcel): Suggestion {
            return Suggestion(source)
        }

        override fun newArray(size: Int): Array<Suggestion?> {
            return arrayOfNulls(size)
        }
    }
}
