/*
 * Plays a video attachment inside a reused list cell with an ExoPlayer that it builds on demand
 * and tears down again. bind resets the cell to its thumbnail, wires the click and mute handlers,
 * and builds the media source. tryToPlay needs that media source; it builds the player, registers
 * this object as its listener and prepares it. The player callbacks then drive the loader, play
 * icon, crop transform and completion handling. The flags prepared and preparing are shared by
 * these paths, and releasePlayback (called on error, detach and recycle) clears all of it.
 */
package com.veltaza.feedc.screens.attachments

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getThumbnailImageView
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideThumbnail
import com.veltaza.feedc.extensions.setSizePX
import com.veltaza.feedc.extensions.showThumbnail
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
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
 * Implements the player, video and progress listener interfaces, so the one holder receives size,
 * progress, track and state events from each player it builds.
 */
class VideoViewHolder : BaseMediaViewHolder, VideoListener, PlayerControlView.ProgressUpdateListener, Player.EventListener {

    private var context: Context? = null
    private var attachmentsParent: AttachmentParentScreen? = null
    private var view: View? = null
    private var onMediaClickListener: OnAttachmentClickListener? = null
    private var cellSoundStateChangeCallback: ((Boolean)->Unit)? = null
    private var onVideoCompletion: (() -> Unit)? = null
    private var postID : Long? = null

    private var scaledImageButton: ImageView? = null
    private var muteButton: ImageView? = null
    private var qualityButton: ImageView? = null
    private var controllerView: PlayerControlView? = null

    private val qualityList = mutableListOf<VideoPlayerManager.VideoData>()

    var onVideoStarted : (() -> Unit)? = null

    var videoAttachment: Attachment? = null

    private var mediaSource: MediaSource? = null
    /**
     * Null until tryToPlay builds a player, and set back to null by a full release.
     */
    var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var bitrateLimitter: BitrateLimitter? = null

    /**
     * Set once the player reaches STATE_READY; preparing is set right after prepare(). While
     * either is true, tryToPlay only changes playWhenReady and builds no new player.
     */
    private var prepared = false
    private var preparing = false
    /**
     * Hold the displayed size after any 90 or 270 degree rotation swap, and are reset to 0 on a
     * full release.
     */
    private var videoHeight = 0
    private var videoWidth = 0

    constructor(
        context: Context,
        attachmentsParent: AttachmentParentScreen,
        view: View,
        onMediaClickListener: OnAttachmentClickListener?,
        onVideoCompletion: (() -> Unit)? = null,
        cellSoundStateChangeCallback: ((Boolean) -> Unit)? = null,
        postID: Long? = null
    ): super(context, view) {
        this.context = context
        this.attachmentsParent = attachmentsParent
        this.view = view
        this.onMediaClickListener = onMediaClickListener
        this.onVideoCompletion = onVideoCompletion
        this.cellSoundStateChangeCallback = cellSoundStateChangeCallback
        this.postID = postID

        // Each control is looked up inside the PlayerView with id post_video; if the view or
        // control is absent, the field stays null and every later safe call on it does nothing.
        scaledImageButton = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.scale_button)
        muteButton = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.mute_button)
        qualityButton = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.quality_button)
        controllerView = containerView.findViewById<PlayerView>(R.id.post_video)?.findViewById(R.id.exo_controller)
    }


    /**
     * Because the holder is reused, every visual and playback flag is reset here. Clearing
     * prepared and preparing sends the next tryToPlay down the path that builds a player.
     */
    fun bind(attachment: Attachment?, position: Int, itemCount: Int, attachments: List<Attachment>?, cornerRadiusPx: Int = resources.dp2px(6f)) {
        super.bind(position, itemCount, cornerRadiusPx)

        videoAttachment = attachment
        prepared = false
        preparing = false
        containerView.findViewById<PlayerView>(R.id.post_video)?.showThumbnail()
        containerView.findViewById<ProgressBar>(R.id.loader)?.gone()
        containerView.findViewById<PlayerView>(R.id.post_video)?.setUseController(false)
        qualityButton?.setOnClickListener(null)
        scaledImageButton?.setImageResource(R.drawable.video_scale)
        ImageUtils.loadImage(containerView.findViewById<PlayerView>(R.id.post_video)?.getThumbnailImageView(), attachment?.thumbnail)

        // In the gallery the player controller is shown and only the scale button opens the
        // attachment. Elsewhere the play icon shows and the whole cell is the click target.
        if (attachmentsParent == AttachmentParentScreen.VIDEO_GALLERY) {
            containerView.findViewById<PlayerView>(R.id.post_video)?.setUseController(true)
            controllerView?.bringToFront()
            containerView.findViewById<ImageView>(R.id.icon_play_video)?.gone()

            itemView.setOnClickListener(null)
            scaledImageButton?.setOnClickListener {
                onMediaClickListener?.onMediaAttachmentClicked("Video", itemView, attachments, position)
            }
        } else {
            containerView.findViewById<ImageView>(R.id.icon_play_video)?.visible()

            // Padding is a third of the size on each side; for a size of 90 px that is 30 px per
            // side, which leaves a 30 px area for the glyph.
            attachment?.playButtonSize?.toInt()?.let {  size ->
                containerView.findViewById<ImageView>(R.id.icon_play_video)?.setSizePX(size)
                containerView.findViewById<ImageView>(R.id.icon_play_video)?.setPadding(
                    (size / 3f).toInt(),
                    (size / 3f).toInt(),
                    (size / 3f).toInt(),
                    (size / 3f).toInt()
                )
            }

            scaledImageButton?.setOnClickListener(null)

            // The cell click is installed only when a listener was given.
            if (onMediaClickListener != null) {
                itemView.setOnClickListener {
                    onMediaClickListener?.onMediaAttachmentClicked("Video", itemView, attachments, position)
                }
            }
        }

        // Volume exactly 1f mutes. Any other case, including having no player yet, calls soundOn.
        // The callback then gets true only when a SimpleExoPlayer now has volume 0f.
        muteButton?.setOnClickListener {
            if (player is SimpleExoPlayer && (player as SimpleExoPlayer).volume == 1f) {
                soundOff()
            } else {
                soundOn()
            }

            cellSoundStateChangeCallback?.invoke(player is SimpleExoPlayer && (player as SimpleExoPlayer).volume == 0f)
        }

        // If parsing the url throws, the attachment's fileUri is used instead.
        val url = try {
            Uri.parse(videoAttachment?.url)
        } catch (e: Throwable) {
            videoAttachment?.fileUri
        }

        // Cleared first so that a rebind with no usable URL leaves no source, and tryToPlay then
        // builds nothing.
        mediaSource = null
        url?.let {
            mediaSource = VideoPlayerManager.getVideoMediaSource(
                url,
                videoAttachment?.format == "stream"
            )
        }
    }


    /**
     * Unless force is set, returns early when the LTE autoplay check fails or the attachment is
     * missing or not marked for autoplay. Any throwable during setup triggers a full release.
     */
    fun tryToPlay(playAfter: Boolean = true, force: Boolean = false) {
        try {
            if (!force) {
                if (!SystemUtils.isAutoPlayWhileLTE()) {
                    return
                }

                if (videoAttachment == null || !videoAttachment!!.isAutoPlay) {
                    return
                }
            }

            if (prepared || preparing) {
                player?.playWhenReady = playAfter
            } else {
                if (attachmentsParent == AttachmentParentScreen.VIDEO_GALLERY) {
                    containerView.findViewById<ProgressBar>(R.id.loader)?.visible()
                }

                if (mediaSource != null) {
                    // A fresh limiter is made for each built player; on STATE_READY its cap is
                    // raised to Long.MAX_VALUE.
                    bitrateLimitter = BitrateLimitter()
                    trackSelector = VideoPlayerManager.getAdaptiveVideoTrackSelection(
                        context!!
                    )
                    val builder = SimpleExoPlayer.Builder(context!!).setTrackSelector(trackSelector!!)
                        .setLoadControl(VideoPlayerManager.getExoPlayerLoadControl())

                    // Inside apply, the field is assigned before prepare so that callbacks and
                    // later calls see this player. The player is hooked to the texture, the
                    // PlayerView and the controller's progress listener. preparing is set at once,
                    // so a repeated tryToPlay only changes playWhenReady. A saved position above
                    // 0, such as 12000, seeks to 12 seconds; a full release resets that saved
                    // value to 0.
                    player = builder.build().apply {
                        addVideoListener(this@VideoViewHolder)
                        setVideoTextureView(containerView.findViewById(R.id.texture))
                        this@VideoViewHolder.player = this
                        containerView.findViewById<PlayerView>(R.id.post_video)?.player = player
                        controllerView?.setProgressUpdateListener(this@VideoViewHolder)
                        addListener(this@VideoViewHolder)
                        prepare(mediaSource!!)
                        preparing = true
                        if (videoAttachment?.currentDurationMillis?:0L > 0){
                            seekTo(videoAttachment?.currentDurationMillis?:0L)
                        }
                        playWhenReady = playAfter
                    }

                    // Volume is applied only after the player exists, because soundOn and soundOff
                    // change nothing while player is null.
                    if (videoAttachment != null && videoAttachment!!.isMuted) {
                        soundOff()
                    } else {
                        soundOn()
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure in setup runs the full teardown, which returns the cell to its thumbnail
            // state.
            releasePlayback()
        }
    }


    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)

        // A playback error always destroys the player rather than leaving it in a failed state.
        releasePlayback(true)
    }


    /**
     * The quality choice needs the track selector, so the button becomes active only once tracks
     * are known, and a quality stored for this URL is reapplied.
     */
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super.onTracksChanged(trackGroups, trackSelections)

        qualityButton?.setOnClickListener {
            VideoPlayerManager.showQualitySetting(context!!, videoAttachment?.url, trackSelector)
        }

        VideoPlayerManager.tryToSetCachedQuality(videoAttachment?.url, trackSelector)
    }


    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // For a 1920x1080 stream with 90 degrees unapplied, this yields width 1080 and height
        // 1920; at 0 or 180 degrees the values pass through.
        videoWidth = if (unappliedRotationDegrees % 180 == 0) width else height
        videoHeight = if (unappliedRotationDegrees % 180 == 0) height else width
        // The focal point (0.5, 0.5) splits the cropped overflow equally between both edges.
        centerCropVideo(videoWidth, videoHeight, PointF(.5f, .5f))
    }


    override fun onViewHolderAttached() {
        super.onViewHolderAttached()
    }


    /**
     * A TextureView stretches the frame to the view, so setScale first maps it back to the video's
     * own pixel size. The uniform postScale then fills the view, and postTranslate shifts the
     * overflowing axis by the focal fraction. Nothing is done while any size is 0, for example
     * before layout or before the first size callback.
     */
    private fun centerCropVideo(vWidth: Int, vHeight: Int, focalPoint: PointF) {
        if (vWidth > 0 && vHeight > 0 && itemView.width > 0f && itemView.height > 0f) {
            val matrix = Matrix()
            val scaleX = vWidth / itemView.width.toFloat()
            val scaleY = vHeight / itemView.height.toFloat()
            matrix.setScale(scaleX, scaleY)
            val scale: Float
            val postScaleX: Float
            val postScaleY: Float

            // For a 1000x500 view and 1920x1080 video, 888.9 < 1000, so scale = 0.5208. The height
            // becomes 562.5, and the shift of -31.25 moves it up by half the 62.5 px overflow.
            if (vWidth * (itemView.height.toFloat() / vHeight) < itemView.width) {
                scale = itemView.width.toFloat() / vWidth
                postScaleX = 0f
                postScaleY = -(scale * vHeight - itemView.height) * focalPoint.y
            } else {
                scale = itemView.height.toFloat() / vHeight
                postScaleX = -(scale * vWidth - itemView.width) * focalPoint.x
                postScaleY = 0f
            }

            matrix.postScale(scale, scale)
            matrix.postTranslate(postScaleX, postScaleY)
            containerView.findViewById<TextureView>(R.id.texture)?.setTransform(matrix)
        }
    }


    /**
     * The icon is updated even with no player, so the button can show the intended state before
     * playback starts.
     */
    fun soundOn() {
        if (player is SimpleExoPlayer) {
            (player as? SimpleExoPlayer)?.volume = 1f
        }
        muteButton?.setImageResource(R.drawable.video_sound_on)
    }


    fun soundOff() {
        if (player is SimpleExoPlayer) {
            (player as? SimpleExoPlayer)?.volume = 0f
        }
        muteButton?.setImageResource(R.drawable.video_sound_off)
    }


    /**
     * Controller progress ticks are forwarded with the current position.
     */
    override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
        tryToSendSeenVideo(position)
    }


    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)

        when (playbackState) {
            // The loader is shown only in the gallery, matching the check in tryToPlay.
            com.google.android.exoplayer2.Player.STATE_BUFFERING -> {
                if (attachmentsParent == AttachmentParentScreen.VIDEO_GALLERY) {
                    containerView.findViewById<ProgressBar>(R.id.loader)?.visible()
                }
            }

            // A ready player has its bitrate cap lifted, hides the loader and play icon, and moves
            // from preparing to prepared. The thumbnail and controller are hidden only while
            // playback is requested, so a player prepared paused keeps showing the thumbnail.
            com.google.android.exoplayer2.Player.STATE_READY -> {
                bitrateLimitter?.limitMaxBitrate(Long.MAX_VALUE)
                containerView.findViewById<ProgressBar>(R.id.loader)?.gone()
                containerView.findViewById<ImageView>(R.id.icon_play_video)?.gone()
                prepared = true
                preparing = false

                if (playWhenReady) {
                    onVideoStarted?.invoke()
                    containerView.findViewById<PlayerView>(R.id.post_video)?.hideController()
                    containerView.findViewById<PlayerView>(R.id.post_video)?.hideThumbnail()
                }
            }

            // The end is reported with Long.MAX_VALUE as position. The completion callback runs
            // only when one exists and playback was requested; otherwise the player rewinds to 0.
            com.google.android.exoplayer2.Player.STATE_ENDED -> {
                tryToSendSeenVideo(position = Long.MAX_VALUE)

                if (onVideoCompletion != null && playWhenReady) {
                    onVideoCompletion!!.invoke()
                } else {
                    player?.seekTo(0)
                }
            }
        }
    }


    fun tryToSendSeenVideo(position: Long) {

    }

    override fun onViewHolderDetached() {
        // Playback is torn down before the base class handles the detach.
        releasePlayback()
        super.onViewHolderDetached()
    }


    override fun onViewHolderRecycled() {
        // The thumbnail image resources are cleared before the player is released.
        ImageUtils.clearResources(containerView.findViewById<PlayerView>(R.id.post_video)?.getThumbnailImageView())
        releasePlayback()
        super.onViewHolderRecycled()
    }


    /**
     * Always pauses and resets the saved position to 0; with destroy false, nothing more is done.
     * With destroy true, the finally block restores the thumbnail UI and clears all state even
     * when release throws, and that throwable still propagates afterwards.
     */
    fun releasePlayback(destroy: Boolean = true) {
        player?.playWhenReady = false
        videoAttachment?.currentDurationMillis = 0
        if (destroy) {
            try {
                controllerView?.setProgressUpdateListener(null)
                // The position is read here, before the player is released and the field set to
                // null.
                tryToSendSeenVideo(player?.currentPosition?:0L)
                (player as? SimpleExoPlayer)?.removeVideoListener(this)
                player?.removeListener(this)
                player?.release()
            } finally {
                qualityButton?.setOnClickListener(null)
                containerView.findViewById<ProgressBar>(R.id.loader)?.gone()
                // The play icon comes back only outside the gallery, matching what bind shows.
                if (attachmentsParent != AttachmentParentScreen.VIDEO_GALLERY) {
                    containerView.findViewById<ImageView>(R.id.icon_play_video)?.visible()
                }
                containerView.findViewById<PlayerView>(R.id.post_video)?.showThumbnail()
                videoHeight = 0
                videoWidth = 0
                preparing = false
                prepared = false
                qualityList.clear()
                player = null
                trackSelector = null
                bitrateLimitter = null
            }
        }
    }

}
