/*
 * Turns a post's attachments into list cells, showing at most maxCount of them and choosing a
 * photo, video or link holder from each attachment's linkType. Counts, view types and ids all come
 * from the trimmed viewedAttachments, while each holder also receives the full attachment count.
 * The play, stop and sound methods work on video holders found in the holders list inherited from
 * HoldersAdapter; play and sound act on the one with the lowest adapter position.
 */
package com.veltaza.feedc.screens.feed.new_api.media

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener

class PostLinksAdapter(private var context: Context,
                       private val attachmentsParent: AttachmentParentScreen,
                       private var onMediaClickListener: OnFeedAttachmentClickListener?,
                       private val maxCount: Int = 3,
                       private val cornerRadiusPx: Int = dp2px(context.resources, 0f),
                       private var onVideoCompletion: (() -> Unit)? = null,
                       private val cellSoundStateChangeCallback: ((Boolean) -> Unit)? = null,
                       private val linkPreviewLayoutResID: Int = R.layout.item_feed_link_preview) : HoldersAdapter<BaseViewHolder>(context) {
    companion object {
        var VIDEO = 1
            private set
        var PHOTO = 2
            private set
        var LINK = 3
            private set
        var MORE = 4
            private set
    }

    var postID: String? = null
    /**
     * Full list as last set; only its size is read, passed to holders as the total count.
     */
    private var attachments = listOf<PostLink>()
    /**
     * First maxCount entries of attachments; these are the cells actually shown.
     */
    private var viewedAttachments = listOf<PostLink>()
    var showOnlyNumber: Boolean = true
    /**
     * Handed to each video holder just before its bind, so a new callback reaches holders on their
     * next bind.
     */
    var onVideoStarted: (() -> Unit)? = null

    /**
     * Example: five attachments with maxCount 3 keep indices 0 to 2, so three cells show and each
     * holder is told the total is 5. No notify call is made here.
     */
    fun setAttachments(attachments: List<PostLink>) {
        this.attachments = attachments
        this.viewedAttachments = attachments.withIndex().filter { (index, _) -> index < maxCount }.map { it.value }
    }

    /**
     * Every holder gets the context, parent screen and click listener; video holders also get the
     * completion and sound callbacks.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIDEO -> FeedVideoViewHolder(context, attachmentsParent,
                                         LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_video, parent, false), onMediaClickListener, onVideoCompletion, cellSoundStateChangeCallback)
            LINK -> FeedLinkViewHolder(context, attachmentsParent, LayoutInflater.from(context).inflate(linkPreviewLayoutResID, parent, false), onMediaClickListener)
            MORE -> FeedMoreMediaViewHolder(context, attachmentsParent, LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_more, parent, false), onMediaClickListener)
            else -> FeedPhotoViewHolder(context, attachmentsParent, LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_photo, parent, false), onMediaClickListener)
        }
    }

    override fun getItemCount(): Int = viewedAttachments.size

    /**
     * Unknown linkType values fall back to a photo cell.
     */
    override fun getItemViewType(position: Int): Int {
        val attachment = viewedAttachments[position]
        return when (attachment.linkType) {
            MediaType.VIDEO.value -> VIDEO
            MediaType.LINK.value -> LINK
            MediaType.PHOTO.value -> PHOTO
            else -> PHOTO
        }
    }

    /**
     * The id comes from the attachment's hashCode, so equal attachments share an id.
     */
    override fun getItemId(position: Int): Long = viewedAttachments[position].hashCode().toLong()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val attachment = viewedAttachments[position]
        when (holder) {
            is FeedPhotoViewHolder -> holder.bind(viewedAttachments, postID, position, this.attachments.size, cornerRadiusPx)
            is FeedVideoViewHolder -> {
                holder.onVideoStarted = onVideoStarted
                holder.bind(viewedAttachments, postID, position, this.attachments.size, cornerRadiusPx)
            }
            is FeedLinkViewHolder -> holder.bind(viewedAttachments, postID, position, this.attachments.size, cornerRadiusPx)
            is FeedMoreMediaViewHolder -> holder.bind(viewedAttachments, postID, position, this.attachments.size, showOnlyNumber, cornerRadiusPx)
        }
    }

    /**
     * Releases playback on every tracked video holder, passing destroy through.
     */
    fun stopVideo(destroy: Boolean = true) {
        holders.filterIsInstance<FeedVideoViewHolder>().forEach { it.releasePlayback(destroy) }
    }

    fun tryToPlayVideo(urlAndPositionMs: Pair<String, Int>? = null, playAfterPrepared: Boolean = true) {
        // Only the video holder with the lowest adapter position is played.
        val firstHolder = holders.filterIsInstance<FeedVideoViewHolder>().minByOrNull { it.adapterPosition }

        val holderVideoUrl = firstHolder?.videoAttachment?.url
        // The resume position is set only when the urls match, e.g. (url, 1500) for that holder's
        // url sets 1500 ms. With no pair and a holder without a url, both sides are null and the
        // position is reset to 0.
        if (holderVideoUrl == urlAndPositionMs?.first) {
            firstHolder?.videoAttachment?.currentDurationMillis = urlAndPositionMs?.second?.toLong() ?: 0L
        }
        firstHolder?.tryToPlay(playAfterPrepared)
    }

    fun changeAudioState(mute: Boolean) {
        // With no video holder, minByOrNull gives null and nothing changes.
        holders.filterIsInstance<FeedVideoViewHolder>().minByOrNull { it.adapterPosition }.let {
            if (mute) it?.soundOff() else it?.soundOn()
        }
    }
}
