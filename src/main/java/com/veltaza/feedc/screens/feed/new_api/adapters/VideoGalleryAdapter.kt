package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.holders.VideoPostHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.videos.VideoGalleryMode

/**
 * The feed of the video gallery: every post is a full-width VideoPostHolder (item_feed_video).
 * The sound setting the user picks on one video is kept for the others. In VIDEOS mode the first
 * post shown (the video the gallery was opened from) triggers the similar-videos callback once,
 * which loads the similar videos below it.
 */
class VideoGalleryAdapter(
    private val context: Context,
    private val onPostClickListener: OnPostClickListener?,
    private val onFeedAttachmentClickListener: OnFeedAttachmentClickListener?
) : BaseFeedAdapter(context, onPostClickListener, onFeedAttachmentClickListener) {

    private var mode = VideoGalleryMode.VIDEOS
    private var isMuted = true
    private var getSimilarVideoSCallback: (() -> Unit)? = null

    fun setMode(mode: VideoGalleryMode) {
        this.mode = mode
    }

    /**
     * Called once, when the first post is shown; null cancels it.
     */
    fun setGetSimilarVideoSCallback(callback: (() -> Unit)?) {
        getSimilarVideoSCallback = callback
    }

    fun isMuted(): Boolean = isMuted

    /**
     * Ends the list with an empty row, once.
     */
    fun addEmptyView() {
        add(FeedCell().apply {
            type = FeedCellType.EMPTY
            emptyImageResID = 0
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            FEED_HORIZONTAL, FEED_VERTICAL -> VideoPostHolder(
                context,
                inflateViewByID(R.layout.item_feed_video, parent),
                onFeedAttachmentClickListener,
                onPostClickListener,
                cellSoundStateChangeCallback = { muted -> isMuted = muted }
            )
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is VideoPostHolder) {
            holder.changeAudioState(isMuted)
            if (mode == VideoGalleryMode.VIDEOS) {
                getSimilarVideoSCallback?.let {
                    getSimilarVideoSCallback = null
                    // after the layout that binds it: the callback adds the loading footer
                    holder.itemView.post { it.invoke() }
                }
            }
        }
    }
}
