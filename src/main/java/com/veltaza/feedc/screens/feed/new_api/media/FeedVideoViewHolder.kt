/*
 * Plays one video attachment inside a feed or gallery list cell. bind resets state, wires the
 * click and mute handlers, loads the thumbnail and builds a MediaSource from the attachment's URL
 * or file URI. tryToPlay later creates an ExoPlayer for that source, and the player's callbacks,
 * all delivered to this same object, move the cell between loader, thumbnail and playing states.
 * The player, track selector, bitrate limiter and the prepared/preparing flags are shared across
 * these paths and reset together in releasePlayback, which runs on detach, recycle, player errors
 * and exceptions in tryToPlay. bind must run before tryToPlay, because no player is built without
 * a mediaSource.
 */
package com.veltaza.feedc.screens.feed.new_api.media

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getThumbnailImageView
import com.veltaza.feedc.extensions.hideThumbnail
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setSizePX
import com.veltaza.feedc.extensions.showThumbnail
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.VideoPlayerManager
import com.veltaza.feedc.utils.ui.BitrateLimitter
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener

/**
 * Implements the player, video and progress listener interfaces so that every player and
 * controller event reaches this holder. When onVideoCompletion is set, it replaces the default
 * rewind at the end of playback. cellSoundStateChangeCallback receives true when a mute tap leaves
 * the player muted.
 */
class FeedVideoViewHolder(private val context: Context, private val attachmentsParent: AttachmentParentScreen, private var view: View,
                                   private var onMediaClickListener: OnFeedAttachmentClickListener?,
                                   private var onVideoCompletion: (() -> Unit)? = null,
                                   private val cellSoundStateChangeCallback: ((isMute : Boolean) -> Unit)? = null)
    : BaseMediaViewHolder(context, view), Player.EventListener, VideoListener, PlayerControlView.ProgressUpdateListener {


    /**
     * These four views are looked up once, inside the PlayerView with id post_video. Any of them
     * is null if the layout lacks it, which is why every use goes through ?.
     */
    private var scaledImageButton: ImageView? = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.scale_button)
    private var muteButton: ImageView? = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.sound_btn)
    private var qualityButton: ImageView? = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.quality)
    private var controllerView: PlayerControlView? = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.exo_controller)

    /**
     * Holds the display size after rotation. onVideoSizeChanged writes it, and releasePlayback
     * sets it back to zero.
     */
    private var videoHeight = 0
    private var videoWidth = 0
    var player: ExoPlayer? = null
    private var mediaSource: MediaSource? = null
    /**
     * prepared is true from the first STATE_READY until release, and preparing is true from the
     * prepare call until STATE_READY. Together they stop tryToPlay from building a second player
     * for the same cell.
     */
    private var prepared = false
    private var preparing = false
    /**
     * Invoked each time the player reaches READY with playWhenReady set, so it can fire again
     * after a rebuffer.
     */
    var onVideoStarted: (() -> Unit)? = null
    var videoAttachment: PostLink? = null
    private var bitrateLimitter: BitrateLimitter? = null
    private var postID: String? = null
    private var trackSelector: DefaultTrackSelector? = null
    private val qualityList = mutableListOf<VideoPlayerManager.VideoData>()

    /**
     * position selects the attachment from the list, and an out-of-range index gives a null
     * attachment. In POST_VIEW, a missing URL shows the processing message and returns before the
     * thumbnail is loaded or a source is built.
     */
    fun bind(attachments : List<PostLink>, postID : String?,position: Int, itemCount: Int, cornerRadiusPx: Int = dp2px(resources, 6f)) {
        super.bind(position, itemCount, cornerRadiusPx)

        this.postID = postID
        videoAttachment = attachments.getOrNull(position)
        // Clearing both flags lets the next tryToPlay build a new player for the new attachment;
        // the old player is released only through releasePlayback.
        prepared = false
        preparing = false
        if (attachmentsParent == AttachmentParentScreen.POST_VIEW && videoAttachment?.url == null) {
            showVideoProcessing()
            return
        }
        dismissVideoProcessing()
        containerView.findViewById<PlayerView>(R.id.post_video)?.showThumbnail()
        containerView.findViewById<PlayerView>(R.id.post_video)?.useController = false

        // The quality handler is set again only once onTracksChanged reports tracks for the new
        // player.
        qualityButton?.setOnClickListener(null)
        scaledImageButton?.setImageResource(R.drawable.video_scale)

        ImageUtils.loadImage(containerView.findViewById<PlayerView>(R.id.post_video)?.getThumbnailImageView(), videoAttachment?.thumbnailUrl)

        // In the gallery, the player controller is shown and the scale button opens the
        // attachment. Elsewhere the play icon is shown and the whole cell handles clicks.
        if (attachmentsParent == AttachmentParentScreen.VIDEO_GALLERY) {
            containerView.findViewById<PlayerView>(R.id.post_video)?.useController = true
            controllerView?.bringToFront()
            containerView.findViewById<ImageView>(R.id.icon_play_video)?.gone()
            itemView.setOnClickListener(null)
            scaledImageButton?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    onMediaClickListener?.onFeedMediaAttachmentClicked(attachments, position, postID, itemView)
                }
            })
        } else {
            containerView.findViewById<ImageView>(R.id.icon_play_video)?.visible()
            videoAttachment?.playButtonSize?.let {
                val buttonSize = it.toInt()
                containerView.findViewById<ImageView>(R.id.icon_play_video)?.setSizePX(buttonSize)
                // The padding is a third of the button size, so a 60 px button gets 20 px on each
                // side and leaves 20 px for the icon.
                val buttonPadding = (buttonSize / 3).toFloat().toInt()
                containerView.findViewById<ImageView>(R.id.icon_play_video)?.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            }
            scaledImageButton?.setOnClickListener(null)
            if (onMediaClickListener != null) {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onMediaClickListener?.onFeedMediaAttachmentClicked(attachments, position, postID, itemView)
                    }
                })
            }
        }

        // The volume must be exactly 1 to count as sound on; any other value, including no player,
        // leads to soundOn. The callback gets true only if the volume is 0 afterwards, and with no
        // SimpleExoPlayer it gets false.
        muteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if ((player as? SimpleExoPlayer)?.volume == 1f){
                    soundOff()
                } else {
                    soundOn()
                }

                cellSoundStateChangeCallback?.invoke((player as? SimpleExoPlayer)?.volume == 0f)
            }
        })

        // If parsing throws, which includes a missing URL, the attachment's local fileUri is used
        // instead.
        val videoUri = try {
            Uri.parse(videoAttachment?.url)
        } catch (ignored: Throwable) {
            null
        } ?: videoAttachment?.fileUri

        // The reset keeps a rebound cell whose attachment has no URI from playing the previous
        // video.
        this.mediaSource = null
        videoUri?.let {
            // The flag is true for any extension other than ".mp4", and the comparison includes
            // the dot.
            this.mediaSource = VideoPlayerManager
                    .getVideoMediaSource(it,
                            FileUtils.getFileExtensionFromUrl(it.toString()) != ".mp4")
        }
    }


    private fun showVideoProcessing() {
        // video processing
        containerView.findViewById<TextView>(R.id.video_processing_text)?.visible()
        containerView.findViewById<ImageView>(R.id.icon_play_video)?.gone()
        containerView.findViewById<TextView>(R.id.video_processing_text)?.text = K.string.thisVideoIsProcessing()
        // While the video is processing, the thumbnail is replaced by a solid colour.
        containerView.findViewById<PlayerView>(R.id.post_video)?.getThumbnailImageView()?.setImageResource(R.color.controlsBackground)
    }

    private fun dismissVideoProcessing() {
        // video processing
        containerView.findViewById<TextView>(R.id.video_processing_text)?.gone()
    }

    fun tryToSendSeenVideo(milliseconds: Long) {
    }

    /**
     * Once a player is prepared or preparing, a call only switches playWhenReady. Without a
     * mediaSource no player is built, but the sound state is still applied. Any exception tears
     * the whole playback down.
     */
    fun tryToPlay(playAfter : Boolean = true, force : Boolean = false ) {
        /*
        * @param : playAfter Boolean : if set true video will play automatically once ready
        * @param : force     Boolean : true : the autoplay settings of the device and the attachment are ignored
        *                              false : the player is only prepared when autoplay is allowed
        *
        * */
        try {
            // Unless forced, both the device's LTE autoplay setting and the attachment's own
            // autoplay flag must allow it.
            if (force || (SystemUtils.isAutoPlayWhileLTE() && videoAttachment?.isAutoPlay == true)) {
                if (!prepared && !preparing ) {
                    // initialize player
                    if (attachmentsParent == AttachmentParentScreen.VIDEO_GALLERY) containerView.findViewById<ProgressBar>(R.id.loader)?.visible()
                    if (mediaSource != null) {
                        // A new limiter and selector are created per player, and releasePlayback
                        // sets them back to null.
                        bitrateLimitter = BitrateLimitter()
                        trackSelector = VideoPlayerManager.getAdaptiveVideoTrackSelection(context)
                        player = SimpleExoPlayer.Builder(context)
                                .setTrackSelector(trackSelector!!)
                                .setLoadControl(VideoPlayerManager.getExoPlayerLoadControl()).build()
                            .also {
                                it.addVideoListener(this)
                                // Frames go to the TextureView with id texture, so centerCropVideo
                                // can crop them by setting its transform.
                                it.setVideoTextureView(containerView.findViewById(R.id.texture))
                            }

                        containerView.findViewById<PlayerView>(R.id.post_video)?.player = player
                        // The controller reports positions to onProgressUpdate until
                        // releasePlayback removes the listener.
                        controllerView?.setProgressUpdateListener(this@FeedVideoViewHolder)

                        player?.addListener(this)
                        player?.prepare(mediaSource!!)
                        // preparing is set only after prepare returns; if prepare throws, the
                        // catch block releases everything.
                        preparing = true
                        // This resumes from a saved position. releasePlayback zeroes it, so only a
                        // position set after the last release is used.
                        if ((videoAttachment?.currentDurationMillis ?: 0) > 0) {
                            player?.seekTo(videoAttachment?.currentDurationMillis ?: 0)
                        }

                        player?.playWhenReady = playAfter
                    }
                } else {
                    player?.playWhenReady = playAfter
                }

                // The mute state follows the attachment on every call and overrides a user's
                // earlier toggle. With no player, only the icon changes.
                if (videoAttachment!= null && videoAttachment!!.isMuted) soundOff() else soundOn()
            }
        } catch (e: Throwable) {
            releasePlayback()
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // An error always destroys the player and resets the flags, so the next tryToPlay builds a
        // fresh one.
        releasePlayback(true)
    }

    /**
     * Quality can only be chosen once tracks are known. The quality cached for this URL is applied
     * to the selector right away.
     */
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super.onTracksChanged(trackGroups, trackSelections)
        qualityButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                VideoPlayerManager.showQualitySetting(context, videoAttachment?.url, trackSelector)
            }
        })
        VideoPlayerManager.tryToSetCachedQuality(videoAttachment?.url, trackSelector)
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // A 90 or 270 degree rotation swaps the axes, so 1920x1080 at 90 degrees becomes 1080 wide
        // and 1920 high.
        videoWidth = if (unappliedRotationDegrees % 180 == 0) width else height
        videoHeight = if (unappliedRotationDegrees % 180 == 0) height else width

        centerCropVideo(videoWidth, videoHeight, PointF(0.5f, 0.5f))
    }

    override fun onViewHolderAttached() {
        super.onViewHolderAttached()
    }

    /**
     * By default a TextureView stretches the video to fill the view. The matrix undoes that
     * stretch, scales uniformly to cover the view and shifts by the focal point. It does nothing
     * until both the video and the view have non-zero sizes. Example: a 1000x500 view with
     * 1920x1080 video scales by about 1.92 and 2.16. The height-fit ratio of 0.463 gives a width
     * of 889, which is under 1000, so the width-fit ratio of 0.521 is used instead. That gives a
     * height of 562.5 and a shift of -31.25, trimming the top and bottom equally.
     */
    private fun centerCropVideo(videoW: Int, videoH: Int, focalPointRation: PointF) {
        if (videoW > 0 && videoH > 0) {

            val viewW = itemView.width.toFloat()
            val viewH = itemView.height.toFloat()

            if (viewW > 0 && viewH > 0) {

                val matrix = Matrix()
                var ratio = 1.0f
                var scrolledLeft = 0.0f
                var scrolledTop = 0.0f

                val vW = videoW.toFloat()
                val vH = videoH.toFloat()

                // scale the texture back to the video's own size
                matrix.setScale(vW / viewW, vH / viewH)

                ratio = viewH / vH

                // When the height-fitted video is at least as wide as the view, the sides are
                // cropped; otherwise the video is fitted to the width and the top and bottom are
                // cropped.
                if (vW * ratio >= viewW) {
                    // The shift is -overflow*focal. With focal 0.5, half the overflow is trimmed
                    // from each side.
                    scrolledLeft = -(vW * ratio - viewW) * focalPointRation.x
                } else {
                    ratio = viewW / vW
                    scrolledTop = -(vH * ratio - viewH) * focalPointRation.y
                }

                // The post operations apply after setScale: first the stretch is undone, then the
                // video is scaled, then shifted.
                matrix.postScale(ratio, ratio)
                matrix.postTranslate(scrolledLeft, scrolledTop)

                containerView.findViewById<TextureView>(R.id.texture)?.setTransform(matrix)
            }
        }
    }

    /**
     * The icon changes even when there is no SimpleExoPlayer, in which case the volume is left
     * untouched.
     */
    fun soundOn() {
        (player as? SimpleExoPlayer)?.volume = 1f
        muteButton?.setImageResource(R.drawable.video_sound_on)
    }

    fun soundOff() {
        (player as? SimpleExoPlayer)?.volume = 0f
        muteButton?.setImageResource(R.drawable.video_sound_off)
    }

    override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
        tryToSendSeenVideo(position)
    }


    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                if (attachmentsParent == AttachmentParentScreen.VIDEO_GALLERY) containerView.findViewById<ProgressBar>(R.id.loader)?.visible()
            }
            Player.STATE_READY -> {
                // Once ready, the bitrate cap is raised to the maximum.
                bitrateLimitter?.limitMaxBitrate(Long.MAX_VALUE)

                // hide the loader and the play icon
                containerView.findViewById<ProgressBar>(R.id.loader)?.gone()
                containerView.findViewById<ImageView>(R.id.icon_play_video)?.gone()

                // After this, tryToPlay only toggles playWhenReady on the existing player.
                prepared = true
                preparing = false

                // A player that is ready but paused keeps the thumbnail and controller as they
                // are.
                if (playWhenReady) {
                    onVideoStarted?.invoke()
                    containerView.findViewById<PlayerView>(R.id.post_video)?.hideController()
                    containerView.findViewById<PlayerView>(R.id.post_video)?.hideThumbnail()
                }
            }
            Player.STATE_ENDED -> {
                tryToSendSeenVideo(Long.MAX_VALUE)

                // Without a completion callback, or when paused, the player seeks back to the
                // start; if playWhenReady is still true, playback starts again.
                if (onVideoCompletion != null && playWhenReady) {
                    onVideoCompletion?.invoke()
                } else {
                    player?.seekTo(0)
                }
            }
        }
    }

    override fun onViewHolderDetached() {
        releasePlayback()
        super.onViewHolderDetached()
    }

    override fun onViewHolderRecycled() {
        // The thumbnail image is cleared before the player is released.
        ImageUtils.clearResources(containerView.findViewById<PlayerView>(R.id.post_video)?.getThumbnailImageView())
        releasePlayback()
        super.onViewHolderRecycled()
    }

    /**
     * With destroy false, playback is only paused and the saved position cleared; every call shown
     * here uses the default, true. The finally block resets the views and state even if releasing
     * the player throws.
     */
    fun releasePlayback(destroy : Boolean = true) {
        player?.playWhenReady = false
        // The saved position is zeroed in both modes, so a later tryToPlay starts from the
        // beginning.
        videoAttachment?.currentDurationMillis = 0
        if (destroy) {
            try {
                controllerView?.setProgressUpdateListener(null)
                tryToSendSeenVideo(player?.currentPosition ?: 0)
                (player as? SimpleExoPlayer)?.removeVideoListener(this)
                player?.removeListener(this)
                player?.release()
            } finally {
                qualityButton?.setOnClickListener(null)
                containerView.findViewById<ProgressBar>(R.id.loader)?.gone()
                if (attachmentsParent != AttachmentParentScreen.VIDEO_GALLERY) containerView.findViewById<ImageView>(R.id.icon_play_video)?.visible()
                containerView.findViewById<PlayerView>(R.id.post_video)?.showThumbnail()
                videoHeight = 0
                videoWidth = 0
                preparing = false
                prepared = false
                qualityList.clear()
                // With player null, soundOn and soundOff only change the icon until tryToPlay
                // builds a new player.
                player = null
                trackSelector = null
                bitrateLimitter = null
            }
        }
    }
}
