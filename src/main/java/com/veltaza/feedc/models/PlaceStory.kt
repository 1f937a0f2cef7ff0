package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.models.enums.LiveStoryType
import com.google.gson.annotations.SerializedName

/**
 * Only place and posts go through the parcel. A copy built from it has cellType STORIES and
 * newPostsCount 0, whatever the source held.
 */
class PlaceStory() : LiveStory, Parcelable {

    ///private
    private var place: Place? = null
    @SerializedName("new_posts_count")
    private var newPostsCount: Int? = 0
    private var cellType: LiveStoryType = LiveStoryType.STORIES

    ///public
    @SerializedName("posts")
    var posts: MutableList<PostModel>? = ArrayList()

    ///methods
    override fun getPlace(): Place? = this.place
    override fun setPlace(place: Place?) {
        this.place = place
    }
    fun setNewPostsCount(newPostsCount: Int?) {
        this.newPostsCount = newPostsCount
    }
    // Derived from the posts (those marked as viewed); the stored value is not read here.
    fun getNewPostsCount(): Int? = posts?.count { it?.isViewed() == true }
    override fun getCellType(): LiveStoryType = cellType
    override fun setCellType(celltype: LiveStoryType) {
        this.cellType = celltype
    }

    constructor(parcel: Parcel) : this() {
        place = parcel.readParcelable(Place::class.java.classLoader)
        // A list written as null restores as null, not as an empty list.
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
