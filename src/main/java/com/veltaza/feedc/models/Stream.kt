/*
 * Holds one live stream's data, parsed by Gson through the @SerializedName keys and passed between
 * Android components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so adding, removing or moving a field means changing both in step.
 * Nullable numbers travel through writeValue/readValue so a null survives the round trip, while
 * the non-null counters and timestamp use plain longs. It implements Voted and LiveStory, and the
 * vote, place and cell-type properties they require are overridden here.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.veltaza.feedc.models.enums.LiveStoryType
import com.google.gson.annotations.SerializedName

class Stream : Voted, LiveStory, Parcelable {

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("thumbnail")
    var thumbnail: String? = null

    @SerializedName("stream_url")
    var streamUrl: String? = null

    @SerializedName("stream_key")
    var streamKey: String? = null

    var title: String? = null

    var subtitle: String? = null

    @SerializedName("views_count")
    var viewsCount: Long = 0

    @SerializedName("shares_count")
    var sharesCount: Long = 0

    @SerializedName("comments_count")
    var commentsCount: Long = 0

    /**
     * likesCount and dislikesCount are Int?, while viewsCount, sharesCount and commentsCount are
     * non-null Long; each type needs its own matching read and write call in the parcel code.
     */
    @SerializedName("likes_count")
    override var likesCount: Int? = 0

    @SerializedName("dislikes_count")
    override var dislikesCount: Int? = 0

    @SerializedName("timestamp")
    var timestamp: Long = 0

    override var place: Place? = null

    var ratio: String? = null

    @SerializedName("user")
    var user: UserModel? = null

    @SerializedName("is_ended")
    var isEnded: Int? = 0

    @SerializedName("is_liked")
    override var isLiked: Int? = 0

    @SerializedName("is_disliked")
    override var isDisliked: Int? = 0

    /**
     * Filled from the JSON key "likes", not from a key named "votes".
     */
    @SerializedName("likes")
    override var votes: Long? = 0

    /**
     * Both percentage fields start at 100 until JSON supplies values.
     */
    @SerializedName("likes_percents")
    override var likesPercents: Int? = 100

    @SerializedName("dislikes_percents")
    override var dislikesPercents: Int? = 100

    @SerializedName("share_url")
    var shareUrl: String? = null

    @SerializedName("stream_type")
    var streamType: String? = null

    /**
     * This field is not written to the parcel, so an unparcelled Stream always comes back with
     * this STREAM default, whatever value it held before.
     */
    override var cellType: LiveStoryType? = LiveStoryType.STREAM

    var hashtags: List<Hashtag>? = ArrayList()

    /**
     * Starts as true; it crosses the parcel as one byte, 1 for true and 0 for false.
     */
    var isMuted = true

    constructor() {}

    constructor(`in`: Parcel) {
        // readValue returns null here when writeToParcel wrote a null id, which a plain readLong
        // could not do.
        this.id = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.thumbnail = `in`.readString()
        this.streamUrl = `in`.readString()
        this.streamKey = `in`.readString()
        this.title = `in`.readString()
        this.subtitle = `in`.readString()
        this.viewsCount = `in`.readLong()
        this.sharesCount = `in`.readLong()
        this.commentsCount = `in`.readLong()
        this.likesCount = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.dislikesCount = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.timestamp = `in`.readLong()
        // readParcelable yields null when writeParcelable was given a null place; the same holds
        // for user below.
        this.place = `in`.readParcelable<Parcelable>(Place::class.java.classLoader) as Place?
        this.ratio = `in`.readString()
        this.user = `in`.readParcelable<Parcelable>(UserModel::class.java.classLoader) as UserModel?
        this.isEnded = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.isLiked = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.isDisliked = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.votes = `in`.readValue(Long::class.javaPrimitiveType!!.classLoader) as? Long
        this.likesPercents = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.dislikesPercents = `in`.readValue(Int::class.javaPrimitiveType!!.classLoader) as? Int
        this.shareUrl = `in`.readString()
        // Each element is rebuilt with Hashtag.CREATOR; a null list written by writeTypedList
        // reads back as null, not as an empty list.
        this.hashtags = `in`.createTypedArrayList(Hashtag.CREATOR)
        this.streamType = `in`.readString()
        this.isMuted = `in`.readByte().toInt() != 0
    }

    /**
     * The write order is the wire format the Parcel constructor relies on; for example, swapping
     * the shareUrl and streamType writes would make each one read back as the other's string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(this.id)
        dest.writeString(this.thumbnail)
        dest.writeString(this.streamUrl)
        dest.writeString(this.streamKey)
        dest.writeString(this.title)
        dest.writeString(this.subtitle)
        dest.writeLong(this.viewsCount)
        dest.writeLong(this.sharesCount)
        dest.writeLong(this.commentsCount)
        dest.writeValue(this.likesCount)
        dest.writeValue(this.dislikesCount)
        dest.writeLong(this.timestamp)
        dest.writeParcelable(this.place, flags)
        dest.writeString(this.ratio)
        dest.writeParcelable(this.user, flags)
        dest.writeValue(this.isEnded)
        dest.writeValue(this.isLiked)
        dest.writeValue(this.isDisliked)
        dest.writeValue(this.votes)
        dest.writeValue(this.likesPercents)
        dest.writeValue(this.dislikesPercents)
        dest.writeString(this.shareUrl)
        dest.writeTypedList(this.hashtags)
        dest.writeString(this.streamType)
        dest.writeByte((if (this.isMuted) 1 else 0).toByte())
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android finds it as the class's static CREATOR field when it rebuilds
     * Stream objects from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Stream> {
        override fun createFromParcel(source: Parcel): Stream {
            return Stream(source)
        }

        override fun newArray(size: Int): Array<Stream?> {
            return arrayOfNulls(size)
        }
    }

}
