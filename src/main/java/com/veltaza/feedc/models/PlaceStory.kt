/*
 * A LiveStory for one place that holds that place's posts. Gson fills it from JSON, and it travels
 * between components as a Parcelable. Only place and posts go into the parcel, written and read in
 * the same order. After rebuilding, newPostsCount and cellType return to their defaults.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.models.enums.LiveStoryType
import com.google.gson.annotations.SerializedName

class PlaceStory() : LiveStory, Parcelable {

    ///private
    override var place: Place? = null
    /**
     * Filled from the JSON key new_posts_count and never written to the parcel.
     */
    @SerializedName("new_posts_count")
    private var newPostsCount: Int? = 0
    /**
     * Not parceled, so a rebuilt story reports STORIES unless reassigned.
     */
    override var cellType: LiveStoryType? = LiveStoryType.STORIES

    ///public
    @SerializedName("posts")
    var posts: MutableList<PostModel>? = ArrayList()

    ///methods
    fun setNewPostsCount(newPostsCount: Int?) {
        this.newPostsCount = newPostsCount
    }
    // Derived from the posts (those not yet viewed); the stored value is not read here.
    fun getNewPostsCount(): Int? = posts?.count { it?.isViewed != true }

    /**
     * Reads place and then posts to match writeToParcel; a posts list written as null comes back
     * null, so getNewPostsCount then returns null.
     */
    constructor(parcel: Parcel) : this() {
        place = parcel.readParcelable(Place::class.java.classLoader)
        posts = parcel.createTypedArrayList(PostModel.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(place, flags)
        parcel.writeTypedList(posts)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlaceStory> {
        override fun createFromParcel(parcel: Parcel): PlaceStory {
            return PlaceStory(parcel)
        }

        override fun newArray(size: Int): Array<PlaceStory?> {
            return arrayOfNulls(size)
        }
    }


}
