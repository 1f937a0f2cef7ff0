/*
 * Describes one row of a feed list: type selects the kind of row, and the nullable fields carry
 * whatever content that kind needs, such as a post, streams, hashtags, polls or a weather widget,
 * plus layout values like margins and scroll position. The Parcel constructor reads fields in the
 * order writeToParcel writes them. uniqID gives each row a key that is stable for post rows and
 * for fixed-kind rows.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

import com.veltaza.feedc.models.enums.FeedCellType

import java.util.UUID

class FeedCell() : Parcelable {
    var type: FeedCellType = FeedCellType.FOOTER
    var title: String? = null
    var subtitle: String? = null

    var post: PostModel? = null
    var streams: List<Stream>? = null
    var hashtags: List<Hashtag>? = null
    var polls: List<WidgetPollModel>? = null
    var isExpandedGroup: Boolean = false
    var isShowSeeMore: Boolean = true
    var scrollPosition: Int = 0
    var emptyImageResID: Int = 0
    var emptyMessage: CharSequence? = null
    var commentList: MutableList<CommentCell> = mutableListOf()
    var commentCount: Int = 0
    var weatherWidgetModel: WeatherWidgetModel? = null

    var marginTopDp: Float = 0f
    var marginBottomDp: Float = 0f

    var useMyCurrentLocation: Boolean = true

    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        subtitle = parcel.readString()
        post = parcel.readParcelable(PostModel::class.java.classLoader)
        // writeTypedList writes a length of -1 for a null list, which createTypedArrayList turns
        // back into null, so an absent list stays absent rather than becoming empty.
        streams = parcel.createTypedArrayList(Stream.CREATOR)
        hashtags = parcel.createTypedArrayList(Hashtag.CREATOR)
        polls = parcel.createTypedArrayList(WidgetPollModel.CREATOR)
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isExpandedGroup = parcel.readByte() != 0.toByte()
        scrollPosition = parcel.readInt()
        emptyImageResID = parcel.readInt()
        // emptyMessage is written as plain text via toString, so a styled CharSequence comes back
        // as a String without its spans.
        emptyMessage = parcel.readString()
        isShowSeeMore = parcel.readByte() != 0.toByte()
        commentCount = parcel.readInt()
        weatherWidgetModel = parcel.readParcelable(WeatherWidgetModel::class.java.classLoader)
        marginTopDp = parcel.readFloat()
        marginBottomDp = parcel.readFloat()
        useMyCurrentLocation = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeParcelable(post, flags)
        parcel.writeTypedList(streams)
        parcel.writeTypedList(hashtags)
        parcel.writeTypedList(polls)
        parcel.writeByte(if (isExpandedGroup) 1 else 0)
        parcel.writeInt(scrollPosition)
        parcel.writeInt(emptyImageResID)
        parcel.writeString(emptyMessage?.toString())
        parcel.writeByte(if (isShowSeeMore) 1 else 0)
        parcel.writeInt(commentCount)
        parcel.writeParcelable(weatherWidgetModel, flags)
        parcel.writeFloat(marginTopDp)
        parcel.writeFloat(marginBottomDp)
        parcel.writeByte(if (useMyCurrentLocation) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FeedCell> {
        override fun createFromParcel(parcel: Parcel): FeedCell {
            return FeedCell(parcel)
        }

        override fun newArray(size: Int): Array<FeedCell?> {
            return arrayOfNulls(size)
        }
    }

    // Post cells use the post id, fixed cell types their type name, anything else a random id
    val uniqID: String get() = when (type) {
        // A post cell whose post is null, or whose post id is null, falls back to a fresh random
        // id, so it returns a different key each time uniqID is read.
        FeedCellType.POST, FeedCellType.POST_DETAILS -> post?.id ?: UUID.randomUUID().toString()
        FeedCellType.FOOTER -> FeedCellType.FOOTER.name
        FeedCellType.EMPTY -> FeedCellType.EMPTY.name
        FeedCellType.WEATHER -> FeedCellType.WEATHER.name
        FeedCellType.POSTING_WIDGET -> FeedCellType.POSTING_WIDGET.name
        FeedCellType.SHIMMER -> FeedCellType.SHIMMER.name
        else -> UUID.randomUUID().toString()
    }

}
