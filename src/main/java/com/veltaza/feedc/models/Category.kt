/*
 * Models a post category that Gson fills from JSON through @SerializedName keys and that Android
 * passes between components as a Parcelable. The Parcel constructor reads the ten fields in the
 * same order writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.veltaza.feedc.application.K
import com.google.gson.annotations.SerializedName

class Category() : Parcelable
{
    @SerializedName("code")
    var code: String? = ""

    @SerializedName("color")
    var color: String? = ""

    @SerializedName("id")
    var id: Long? = null

    // The default is computed when each instance is built, and the Parcel constructor then
    // replaces it with the parceled value.
    @SerializedName("name")
    var name: String? = K.string.all()

    @SerializedName("posts_count")
    var postsCount: Long? = 0

    @SerializedName("sort")
    var sort: Int? = 0

    @SerializedName("is_favorite")
    var isFavorite: Int? = 0

    @SerializedName("image")
    var imageData: String? = null

    @SerializedName("new_posts_count")
    var newPostsCount: Long? = 0

    // Has no @SerializedName, so Gson matches it by its field name, uses; it is still written to
    // and read from the parcel.
    var uses: Int? = 0

    // Every nullable number is read with readValue and as?, so a null written by writeValue comes
    // back as null instead of a default like 0.
    constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        color = parcel.readString()
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        name = parcel.readString()
        postsCount = parcel.readValue(Long::class.java.classLoader) as? Long
        sort = parcel.readValue(Int::class.java.classLoader) as? Int
        isFavorite = parcel.readValue(Int::class.java.classLoader) as? Int
        imageData = parcel.readString()
        newPostsCount = parcel.readValue(Long::class.java.classLoader) as? Long
        uses = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(color)
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(postsCount)
        parcel.writeValue(sort)
        parcel.writeValue(isFavorite)
        parcel.writeString(imageData)
        parcel.writeValue(newPostsCount)
        parcel.writeValue(uses)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
