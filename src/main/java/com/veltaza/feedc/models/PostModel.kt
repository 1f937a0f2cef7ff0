/*
 * Holds one feed post as mutable server fields and derives display values from them: formatted
 * text, share URL, poll list, and which links count as media, cover or link attachments. The
 * attachment getters feed isHorizontalPostCell, and reading linksAttachments rewrites linkType on
 * the link objects it returns. The whole model, nested objects included, crosses process or screen
 * boundaries as a Parcel, where reading must mirror writing field for field.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.repository.ShareRepository

class PostModel() : Parcelable {
    var id: String? = null
    var partitionKey: String? = null
    var title: String? = null
    var text: String? = null
    var textFormated: String? = null
    var textFormatted: String? = null
    var user: PostUserModel? = null
    var viewCount: Int = 0
    var upvoteCount: Int = 0
    var downvoteCount: Int = 0
    var commentAmount: Int = 0
    var shareCount: Int = 0
    var createDate: String? = null
    var lastChangeDate: String? = null
    var hashTags: List<Hashtag>? = null
    var mentions: List<PostMention>? = null
    var links: List<PostLink>? = null
    var externalLinks: List<PostLink>? = null
    var coverExternalLink: PostLink? = null
    var polls: List<Poll>? = null
    var poll: Poll? = null
    var isUpvoted: Boolean = false
    var isEditable: Boolean = true
    var isTranslated: Boolean = false
    var translatedText: String? = null
    var isViewed: Boolean = false
    var isBookmarked: Boolean = false
    var isNews: Boolean = false
    var location: PostLocation? = null
    var sponsored: Sponsored? = null
    var shareImageUrl: String? = null
    var shareImageLink: ShareImageLink? = null
    var isRestricted: Boolean = false
    var isImpressionSent: Boolean = false
    var isOldDraft: Boolean = false

    /**
     * Takes textFormatted when non-null, else textFormated, trimming either; a textFormatted of
     * only spaces yields an empty string rather than falling back.
     */
    val postFormatText: String? get() {
        return textFormatted?.trim() ?: textFormated?.trim()
    }

    /**
     * A direct shareImageUrl wins over the url inside shareImageLink.
     */
    val shareImage: String? get() {
        return shareImageUrl ?: shareImageLink?.url
    }

    val shareUrl: String? get() {
        // Null without an id; otherwise the id is appended directly to the base URL
        // ShareRepository gives for ShareType.POST, with no separator added here.
        return if (id != null) ShareRepository.getShareBaseUrl(ShareType.POST) + id else null
    }

    val pollsList: List<Poll> get() {
        // A non-null polls list wins even when empty; only a null polls lets the single poll
        // become a one-element list.
        return polls ?: if (poll != null) listOf(poll!!) else emptyList()
    }

    /**
     * True for any link attachment, exactly one cover, or exactly one photo or video; e.g. two
     * photos, no cover, no links gives 0, 0 and 2, so false.
     */
    val isHorizontalPostCell: Boolean get() {
        return linksAttachments.isNotEmpty() || coverAttachments
            .size == 1 || mediaAttachments.size == 1
    }

    val mediaAttachments: List<PostLink> get() {
        // A null links list gives an empty list rather than null.
        return links?.filter { it.linkType == MediaType.PHOTO.value || it.linkType == MediaType.VIDEO.value }
            ?: emptyList()
    }

    val coverAttachments: List<PostLink> get() {
        return links?.filter { it.linkType == MediaType.PHOTO.value || it.linkType == MediaType.VIDEO.value }
            ?.filter { it.isCover } ?: emptyList()
    }

    val linksAttachments: List<PostLink> get() {
        // Uses the first non-null source: coverExternalLink alone, then all externalLinks, then
        // LINK-typed entries of links; the first two get linkType set to LINK in place, and an
        // empty externalLinks returns empty without consulting links.
        return coverExternalLink?.apply { linkType = MediaType.LINK.value }
            ?.let { listOf(it) }
            ?: externalLinks?.onEach { it.apply { linkType = MediaType.LINK.value } }
            ?: links?.filter { it.linkType == MediaType.LINK.value }
            ?: emptyList()
    }

    // Parcelable implementation
    constructor(parcel: Parcel) : this() {
        // Parcel stores no field names, so this must read in exactly writeToParcel's order;
        // changing one side alone misreads every later value.
        id = parcel.readString()
        partitionKey = parcel.readString()
        title = parcel.readString()
        text = parcel.readString()
        textFormated = parcel.readString()
        textFormatted = parcel.readString()
        user = parcel.readParcelable(PostUserModel::class.java.classLoader)
        viewCount = parcel.readInt()
        upvoteCount = parcel.readInt()
        downvoteCount = parcel.readInt()
        commentAmount = parcel.readInt()
        shareCount = parcel.readInt()
        createDate = parcel.readString()
        lastChangeDate = parcel.readString()
        // A null list written by writeTypedList comes back as null here, not empty.
        hashTags = parcel.createTypedArrayList(Hashtag.CREATOR)
        mentions = parcel.createTypedArrayList(PostMention)
        links = parcel.createTypedArrayList(PostLink)
        externalLinks = parcel.createTypedArrayList(PostLink)
        coverExternalLink = parcel.readParcelable(PostLink::class.java.classLoader)
        polls = parcel.createTypedArrayList(Poll)
        poll = parcel.readParcelable(Poll::class.java.classLoader)
        // Booleans travel as one byte; any non-zero byte reads as true.
        isUpvoted = parcel.readByte() != 0.toByte()
        isEditable = parcel.readByte() != 0.toByte()
        isTranslated = parcel.readByte() != 0.toByte()
        translatedText = parcel.readString()
        isViewed = parcel.readByte() != 0.toByte()
        isBookmarked = parcel.readByte() != 0.toByte()
        isNews = parcel.readByte() != 0.toByte()
        location = parcel.readParcelable(PostLocation::class.java.classLoader)
        sponsored = parcel.readParcelable(Sponsored::class.java.classLoader)
        shareImageUrl = parcel.readString()
        shareImageLink = parcel.readParcelable(ShareImageLink::class.java.classLoader)
        isRestricted = parcel.readByte() != 0.toByte()
        isImpressionSent = parcel.readByte() != 0.toByte()
        isOldDraft = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(partitionKey)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(textFormated)
        parcel.writeString(textFormatted)
        parcel.writeParcelable(user, flags)
        parcel.writeInt(viewCount)
        parcel.writeInt(upvoteCount)
        parcel.writeInt(downvoteCount)
        parcel.writeInt(commentAmount)
        parcel.writeInt(shareCount)
        parcel.writeString(createDate)
        parcel.writeString(lastChangeDate)
        parcel.writeTypedList(hashTags)
        parcel.writeTypedList(mentions)
        parcel.writeTypedList(links)
        parcel.writeTypedList(externalLinks)
        parcel.writeParcelable(coverExternalLink, flags)
        parcel.writeTypedList(polls)
        parcel.writeParcelable(poll, flags)
        parcel.writeByte(if (isUpvoted) 1 else 0)
        parcel.writeByte(if (isEditable) 1 else 0)
        parcel.writeByte(if (isTranslated) 1 else 0)
        parcel.writeString(translatedText)
        parcel.writeByte(if (isViewed) 1 else 0)
        parcel.writeByte(if (isBookmarked) 1 else 0)
        parcel.writeByte(if (isNews) 1 else 0)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(sponsored, flags)
        parcel.writeString(shareImageUrl)
        parcel.writeParcelable(shareImageLink, flags)
        parcel.writeByte(if (isRestricted) 1 else 0)
        parcel.writeByte(if (isImpressionSent) 1 else 0)
        parcel.writeByte(if (isOldDraft) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field Android uses to
     * rebuild the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PostModel> {
        override fun createFromParcel(parcel: Parcel): PostModel = PostModel(parcel)
        override fun newArray(size: Int): Array<PostModel?> = arrayOfNulls(size)
    }
}
