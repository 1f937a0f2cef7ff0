/*
 * Plays a video from a MediaPlayer that is made on first need and drawn into this TextureView's
 * surface. The surface comes from the texture callbacks. It is kept apart from the player, so
 * whichever of the two exists first is joined to the other once both exist. isPrepared is set only
 * in the prepared callback and cleared by setDataSource and release; start, pause, seekTo and
 * rescaling wait on it. The usual order is setDataSource, then prepareAsync, then start from its
 * callback. Detaching from the window releases the player, and a later call that needs a player
 * makes a new one.
 */
package com.veltaza.feedc.utils.scalableVideoView

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Plays one video with a MediaPlayer on a TextureView, scaled by its ScalableType. The callback
 * hears playback starting and pausing and buffering starting and ending. Play controls act only
 * once the player is prepared.
 */
class ScalableVideoView : TextureView, TextureView.SurfaceTextureListener {

    interface VideoViewCallback {
        fun onStart(mp: MediaPlayer?)
        fun onBufferingStart(mp: MediaPlayer?)
        fun onBufferingEnd(mp: MediaPlayer?)
        fun onPause(mp: MediaPlayer?)
    }

    /**
     * Null until getPlayer first runs and again after release; every listener below is attached to
     * this one player, so a new player starts with none of the caller's listeners.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Exists only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; it outlives
     * release so a player made afterwards can draw at once.
     */
    private var surface: Surface? = null
    private var isPrepared = false
    private var scalableType = ScalableType.FIT_CENTER
    private var videoViewCallback: VideoViewCallback? = null

    /**
     * Reading never creates a player and gives false when there is none; setting creates one if
     * needed.
     */
    var isLooping: Boolean
        get() = mediaPlayer?.isLooping ?: false
        set(value) {
            getPlayer().isLooping = value
        }

    constructor(context: Context) : super(context) {
        surfaceTextureListener = this
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        surfaceTextureListener = this
    }

    private fun getPlayer(): MediaPlayer {
        // The surface is attached here only if the texture is already available; otherwise
        // onSurfaceTextureAvailable attaches it later.
        return mediaPlayer ?: MediaPlayer().also { player ->
            mediaPlayer = player
            surface?.let { player.setSurface(it) }
            // Refits whenever the stream reports a new frame size, not only at prepare time.
            player.setOnVideoSizeChangedListener { _, width, height -> scaleVideo(width, height) }
            player.setOnInfoListener { mp, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> videoViewCallback?.onBufferingStart(mp)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> videoViewCallback?.onBufferingEnd(mp)
                }
                // Returning false reports the info as not handled; buffering events are only
                // passed on to the callback.
                false
            }
        }
    }

    /**
     * Sets the video to play; a video set before is dropped.
     */
    fun setDataSource(context: Context, uri: Uri) {
        val player = getPlayer()
        // reset returns a used player to the idle state, where setDataSource is allowed;
        // isPrepared is cleared so controls wait for the next prepare.
        player.reset()
        isPrepared = false
        player.setDataSource(context, uri)
    }

    fun prepareAsync(onPrepared: MediaPlayer.OnPreparedListener) {
        val player = getPlayer()
        // The wrapper is set before prepareAsync so the prepared event can not arrive before it is
        // in place.
        player.setOnPreparedListener { mp ->
            isPrepared = true
            // Fitting before the caller's callback means a start called from that callback already
            // shows the fitted frame.
            scaleVideo(mp.videoWidth, mp.videoHeight)
            onPrepared.onPrepared(mp)
        }
        player.prepareAsync()
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        getPlayer().setOnErrorListener(listener)
    }

    fun setVideoViewCallback(callback: VideoViewCallback?) {
        videoViewCallback = callback
    }

    fun setScalableType(type: ScalableType) {
        scalableType = type
        // The video size is read only once prepared; before that the new type is used by the next
        // scaleVideo.
        mediaPlayer?.takeIf { isPrepared }?.let { scaleVideo(it.videoWidth, it.videoHeight) }
    }

    fun start() {
        // Before a player exists or is prepared, start does nothing and the callback hears
        // nothing.
        val player = mediaPlayer ?: return
        if (!isPrepared) return
        player.start()
        videoViewCallback?.onStart(player)
    }

    fun pause() {
        val player = mediaPlayer ?: return
        if (!isPrepared) return
        player.pause()
        videoViewCallback?.onPause(player)
    }

    fun seekTo(ms: Int) {
        if (isPrepared) mediaPlayer?.seekTo(ms)
    }

    fun setVolume(left: Float, right: Float) {
        // Applies only to an existing player; a volume set before one exists, or before a release,
        // is not kept.
        mediaPlayer?.setVolume(left, right)
    }

    fun release() {
        isPrepared = false
        // Listeners set through prepareAsync and setOnErrorListener, and isLooping, go with this
        // player and must be set again on the next one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * FIT_CENTER: a 1920x1080 video in a 1080x1920 view is shown 1080x608, centred.
     */
    private fun scaleVideo(videoWidth: Int, videoHeight: Int) {
        // Before layout or before the video size is known there is no transform; onSizeChanged and
        // the size listener try again.
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val matrix = Matrix()
        when (scalableType) {
            ScalableType.FIT_CENTER -> {
                // For a 1920x1080 video in a 1080x1920 view, scale = min(1080/1920, 1920/1080) =
                // 0.5625.
                val scale = minOf(viewWidth / videoWidth, viewHeight / videoHeight)
                // TextureView stretches each frame over the whole view, so the factors are
                // relative to the view: 1920*0.5625/1080 = 1 across and 1080*0.5625/1920 ≈ 0.316
                // down, pivoting on the centre.
                matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f)
            }
        }
        setTransform(matrix)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new view size changes the fit, so the transform is rebuilt.
        mediaPlayer?.takeIf { isPrepared }?.let { scaleVideo(it.videoWidth, it.videoHeight) }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture).also { mediaPlayer?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The player is taken off the surface before the surface is released; returning true lets
        // the TextureView release the SurfaceTexture itself.
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A detached view can not show the video any more.
        release()
    }
}
