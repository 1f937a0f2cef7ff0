/*
 * Fills a list with at most maxCount attachment cells and picks a photo, video, link, location or
 * "more" holder for each position. setAttachments must run before the list asks for counts,
 * because it stores both the full list and the trimmed visible list. getItemCount, getItemViewType
 * and onBindViewHolder read that state. Constructor callbacks are handed to each holder when it is
 * created, while onVideoStarted is handed over at bind time. stopVideo, tryToPlayVideo and
 * changeAudioState act on the video holders in the holders list inherited from HoldersAdapter.
 */
package com.veltaza.feedc.screens.attachments

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.enums.MediaType

/**
 * cornerRadiusPx defaults to 0 px, so cells are square unless a radius is passed, and this value
 * replaces each holder's own default radius at bind time.
 */
class AttachmentAdapter(
    context: Context,
    private val attachmentsParent: AttachmentParentScreen,
    private var onMediaClickListener: OnAttachmentClickListener?,
    private val maxCount: Int = 3,
    private val cornerRadiusPx: Int = dp2px(
        context.resources,
        0f
    ),
    private var onVideoCompletion: (() -> Unit)? = null,
    private val cellSoundStateChangeCallback: ((muted: Boolean) -> Unit)? = null
) : HoldersAdapter<BaseViewHolder>(context) {

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder; PHOTO is
         * also the fallback for any unknown type.
         */
        val VIDEO = 1
        val PHOTO = 2
        val LINK = 3
        val MORE = 4
        val LOCATION = 6
    }

    private var context: Context = context

    /**
     * The full list is kept so the overflow cell can work with items beyond the visible slots.
     */
    private var attachments: List<Attachment> = ArrayList()
    private var viewedAttachments: List<Attachment> = ArrayList()
    var showOnlyNumber: Boolean = true

    /**
     * This is read only when a video holder is created, so it must be set before video cells are
     * first inflated, and later changes do not reach existing holders.
     */
    var postID: Long? = null
    var onVideoStarted: (() -> (Unit))? = null

    fun setAttachments(attachments: List<Attachment>) {
        this.attachments = attachments
        // Keeps only the first maxCount items: with maxCount 3 and five attachments, only indices
        // 0 to 2 are shown.
        viewedAttachments = attachments.filterIndexed { index, attachment -> index < maxCount }
    }

    @SuppressLint("WrongConstant")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        lateinit var holder: BaseViewHolder

        if (viewType == VIDEO) {
            holder = VideoViewHolder(
                context!!,
                attachmentsParent,
                LayoutInflater.from(context).inflate(
                    R.layout.item_feed_multiply_video,
                    parent,
                    false
                ), onMediaClickListener, onVideoCompletion, cellSoundStateChangeCallback, postID
            )
        } else if (viewType == LINK) {
            holder = LinkViewHolder(
                context!!,
                attachmentsParent,
                LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_link, parent, false),
                onMediaClickListener
            )
        } else if (viewType == MORE){
            holder = MoreMediaViewHolder(
                context!!,
                attachmentsParent,
                LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_more, parent, false),
                onMediaClickListener
            )
        } else if (viewType == LOCATION) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.item_feed_multiply_location,
                parent,
                false
            )
            holder = LocationViewHolder(
                context!!, attachmentsParent, view, onMediaClickListener
            )
        } else {
            holder = PhotoViewHolder(
                context!!,
                attachmentsParent,
                LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_photo, parent, false),
                onMediaClickListener
            )
        }

        return holder
    }

    override fun getItemCount(): Int {
        return viewedAttachments?.let { return@let it.size } ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // The last visible slot becomes the overflow cell only when there are more attachments
        // than slots. With maxCount 3, five attachments give MORE at position 2, while exactly
        // three give a normal cell there.
        return if (position == maxCount - 1 && (attachments?.let { return@let it.size } ?: 0) > maxCount) {
            MORE
        } else when {
            // Type strings are compared with the lowercase enum names, such as "video", and
            // anything unmatched falls through to PHOTO.
            viewedAttachments!![position]?.type == MediaType.VIDEO.name.toLowerCase() -> VIDEO
            viewedAttachments!![position]?.type == MediaType.LINK.name.toLowerCase() -> LINK
            viewedAttachments!![position]?.type == MediaType.PHOTO.name.toLowerCase() -> PHOTO
            viewedAttachments!![position]?.type == MediaType.LOCATION.name.toLowerCase() -> LOCATION
            else -> PHOTO
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the attachment's hashCode rather than its position.
        return (viewedAttachments?.let { return@let it.get(position)?.hashCode() } ?: position).toLong()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        if (holder is PhotoViewHolder) {
            holder.bind(viewedAttachments?.get(position), position, itemCount, attachments, cornerRadiusPx)
        } else if (holder is VideoViewHolder) {
            // Assigned on every bind because holders are reused and this property can be replaced
            // after a holder was created.
            holder.onVideoStarted = onVideoStarted
            holder.bind(viewedAttachments?.get(position), position, itemCount, attachments, cornerRadiusPx)
        } else if (holder is LinkViewHolder) {
            holder.bind(viewedAttachments?.get(position), position, itemCount, cornerRadiusPx)
        } else if (holder is LocationViewHolder) {
            holder.bind(viewedAttachments?.get(position), position, itemCount, cornerRadiusPx)
        } else if (holder is MoreMediaViewHolder) {
            // The overflow cell receives the whole list rather than the trimmed one, along with
            // the showOnlyNumber flag.
            holder.bind(attachments ?: ArrayList(), position, itemCount, showOnlyNumber, cornerRadiusPx)
        }
    }

    fun stopVideo(destroy: Boolean = true) {
        // Releases every video holder currently tracked and passes destroy through unchanged.
        holders.filterIsInstance<VideoViewHolder>().forEach {
            it.releasePlayback(destroy)
        }
    }

    fun tryToPlayVideo(urlAndPositionMs: Pair<String, Int>? = null, playAfterPrepared: Boolean = true) {
        // The video cell with the lowest adapter position is treated as the active one; with no
        // video cell the call returns without doing anything.
        val firstActiveCell = holders
            .filterIsInstance<VideoViewHolder>()
            .minByOrNull { it.adapterPosition } ?: return

        // Restores a saved start position only when the URL matches this cell's attachment; for
        // example, a pair of that URL and 4200 sets 4200 ms before playback is tried.
        if (firstActiveCell.videoAttachment?.url == urlAndPositionMs?.first) {
            firstActiveCell.videoAttachment?.currentDurationMillis = (urlAndPositionMs?.second?.toLong() ?: 0L)
        }

        firstActiveCell.tryToPlay(playAfterPrepared)
    }

    fun changeAudioState(mute: Boolean) {
        // Chooses the active cell the same way as tryToPlayVideo; with no video cell, nothing
        // happens.
        val firstActiveCell = holders
            .filterIsInstance<VideoViewHolder>()
            .minByOrNull { it.adapterPosition }

        if (mute) {
            firstActiveCell?.soundOff()
        } else {
            firstActiveCell?.soundOn()
        }
    }
}
