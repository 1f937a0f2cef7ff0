/*
 * Plays a video from a URL passed in the launch intent in a full-screen ExoPlayer view. If the
 * caller supplies a start rectangle, the view grows from that rectangle to full screen on entry
 * and shrinks back to it on exit. onCreate reads the extras, builds the media source and calls
 * initPlayer. onPause releases the player and saves the position, and onResume rebuilds it; the
 * needInit flag pairs these two calls. Leaving returns the playback position and URL to the caller
 * as the activity result.
 */
package com.veltaza.feedc.screens.media

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.extensions.allowRotation
import com.veltaza.feedc.extensions.alwaysScreenOff
import com.veltaza.feedc.extensions.alwaysScreenOn
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.setPortrait
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.utils.VideoPlayerManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener

import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : BaseActivity<BasePresenter<*>>(), BaseView, Player.EventListener, VideoListener,
    LifecycleObserver {

    private val stopVideoInBackgroundHandler = Handler(Looper.getMainLooper())

    private var url: String? = null
    private var scaledImageButton: ImageView? = null
    private var muteButton: ImageView? = null
    private var qualityButton: ImageView? = null
    // These four hold the on-screen rectangle to animate from and back to; -1 means the extra was
    // absent.
    private var startX: Int = -1
    private var startY: Int = -1
    private var startWidth: Int = -1
    private var startHeight: Int = -1

    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var mediaSource: MediaSource? = null
    // Stays false while a player exists, so initPlayer builds at most one player until
    // releasePlayer sets it back to true.
    private var needInit = true
    // Playback position in milliseconds. It starts from the POSITION extra, is updated when the
    // player is released, and is sought to whenever a new player is built.
    private var position = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        startX = intent.getIntExtra(X_EXTRA, -1)
        startY = intent.getIntExtra(Y_EXTRA, -1)
        startWidth = intent.getIntExtra(WIDTH_EXTRA, -1)
        startHeight = intent.getIntExtra(HEIGHT_EXTRA, -1)

        super.onCreate(savedInstanceState)

        alwaysScreenOn()

        // Observing the process lifecycle calls moveToBackground when the whole app leaves the
        // foreground, not just this activity; the observer is removed in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        scaledImageButton = video_player?.findViewById<ImageView>(R.id.scale_button)
        muteButton = video_player?.findViewById<ImageView>(R.id.mute_button)
        qualityButton = video_player?.findViewById<ImageView>(R.id.quality_button)

        // Orientation stays locked to portrait until allowRotation runs, either at the end of the
        // enter animation or right away.
        setPortrait()

        // The enter animation runs only when all four start extras are present. Otherwise the view
        // keeps its layout size and the portrait lock from setPortrait is lifted at once.
        if (startX != -1 && startY != -1 && startWidth != -1 && startHeight != -1) {
            video_player?.x = startX.toFloat()
            video_player?.y = startY.toFloat()
            video_player?.run { setWidthPX(startWidth) }
            video_player?.run { setHeightPX(startHeight) }

            // Moves and resizes the view from the start rectangle to (0, 0) at full screen size,
            // over the shared animation_time duration.
            ViewPropertyObjectAnimator
                .animate(video_player)
                ?.x(0f)
                ?.y(0f)
                ?.width(getScreenWidth())
                ?.height(getScreenHeight())
                ?.setDuration(resources.getInteger(R.integer.animation_time).toLong())
                ?.withEndAction {
                    allowRotation()
                }?.start()
        } else {
            allowRotation()
        }

        scaledImageButton?.setImageResource(R.drawable.video_fit)
        scaledImageButton?.setOnClickListener {
            back()
        }

        muteButton?.setOnClickListener {
            // Only a volume of exactly 1.0 counts as sound on. Any other value, or no player (a
            // null volume), leads to soundOn.
            if ((player as? SimpleExoPlayer)?.volume == 1.0f) {
                soundOff()
            } else {
                soundOn()
            }
        }

        val url = intent?.getStringExtra(VIDEO_URL)
        this.url = url

        // If parsing fails, videoUrl becomes null and the activity finishes without building a
        // player.
        val videoUrl: Uri? = try {
            Uri.parse(url)
        } catch (t: Throwable) {
            null
        }

        if (videoUrl != null) {
            mediaSource = VideoPlayerManager.getVideoMediaSource(
                videoUrl,
                intent?.getBooleanExtra(STREAM_FORMAT, true) ?: true)
            position = intent?.getIntExtra(POSITION, 0)?.toLong() ?: 0L
            initPlayer()
        } else {
            finish()
        }
    }

    private fun initPlayer() {
        // On first start onCreate has already cleared needInit, so the call from the first
        // onResume does nothing.
        if (needInit) {
            needInit = false

            // If mediaSource is null, no player is built. soundOn below then only sets the icon.
            mediaSource?.run {
                trackSelector = VideoPlayerManager.getAdaptiveVideoTrackSelection(this@VideoPlayerActivity)
                player = SimpleExoPlayer
                    .Builder(this@VideoPlayerActivity)
                    .setTrackSelector(trackSelector!!)
                    .setLoadControl(VideoPlayerManager.getExoPlayerLoadControl())
                    .build().apply {
                        addVideoListener(this@VideoPlayerActivity)
                    }

                video_player?.player = player

                muteButton?.setOnClickListener {
                    if ((player as? SimpleExoPlayer)?.volume == 1.0f) {
                        soundOff()
                    } else {
                        soundOn()
                    }
                }

                player?.addListener(this@VideoPlayerActivity)
                // The saved position is applied after prepare; for example, a player released at
                // 42000 ms resumes from 42000 ms.
                player?.prepare(this)
                player?.playWhenReady = true
                player?.seekTo(position)
            }
            soundOn()
        }
    }

    // Runs each time the track set changes. It rebinds the quality button to the current
    // trackSelector and reapplies any quality cached for this URL.
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super.onTracksChanged(trackGroups, trackSelections)
        qualityButton?.setOnClickListener {
            VideoPlayerManager.showQualitySetting(this, this.url, trackSelector)
        }

        VideoPlayerManager.tryToSetCachedQuality(this.url, trackSelector)
    }

    // Reads currentPosition before release so the next initPlayer resumes from it. The finally
    // block clears the references and re-arms needInit even if a release step throws.
    fun releasePlayer() {
        try {
            player?.playWhenReady = false
            position = player?.currentPosition ?: 0
            (player as? SimpleExoPlayer)?.removeVideoListener(this)
            player?.removeListener(this)
            player?.release()
        } finally {
            player = null
            trackSelector = null
            needInit = true
        }
    }

    fun soundOn() {
        (player as? SimpleExoPlayer)?.volume = 1f
        muteButton?.setImageResource(R.drawable.video_sound_on)
    }

    fun soundOff() {
        (player as? SimpleExoPlayer)?.volume = 0f
        muteButton?.setImageResource(R.drawable.video_sound_off)
    }

    // Releasing here and rebuilding in onResume means no player exists while the activity is not
    // in the foreground.
    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun moveToBackground() {
        stopVideoInBackgroundHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        initPlayer()
    }

    // Called after a configuration change such as rotation, so the view matches the new screen
    // width and height.
    private fun resizeVideo() {
        video_player?.run { setHeightPX(getScreenHeight()) }
        video_player?.run { setWidthPX(getScreenWidth()) }
    }

    // If the player has already been released, the position sent back is 0.
    private fun finishWithVideoPosition() {
        val intent = Intent()
        intent.putExtra(POSITION, player?.currentPosition ?: 0L)
        intent.putExtra(VIDEO_URL, url)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Every finish uses the slide-down exit transition; the animated path in back replaces it with
    // fade_out afterwards.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resizeVideo()
    }

    // The observer is removed and the player released before the screen-on flag is cleared and the
    // base class tears down.
    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        releasePlayer()
        alwaysScreenOff()
        super.onDestroy()
    }

    // When the start rectangle is known, the enter animation is reversed and the result is sent
    // only after it ends; otherwise the activity finishes at once.
    fun back() {
        if (startX != -1 && startY != -1 && startWidth != -1 && startHeight != -1) {
            ViewPropertyObjectAnimator
                .animate(video_player)
                .width(startWidth)
                .height(startHeight)
                .x(startX.toFloat())
                .y(startY.toFloat())
                .setDuration(resources.getInteger(R.integer.animation_time).toLong())
                .withEndAction {
                    finishWithVideoPosition()
                    overridePendingTransition(R.anim.stay, R.anim.fade_out)
                }.start()
        } else {
            finishWithVideoPosition()
        }
    }

    override fun onBackPressed() {
        back()
    }

    override fun initTextFieldsRemote() {

    }
    override fun getLayoutResource(): Int = R.layout.activity_video_player

    companion object {

        /**
         * These keys are shared by the launch intent and the result intent; POSITION and VIDEO_URL
         * are used in both directions.
         */
        const val VIDEO_URL = "video_url"
        const val POSITION = "position"
        const val X_EXTRA = "x"
        const val Y_EXTRA = "y"
        const val WIDTH_EXTRA = "width"
        const val HEIGHT_EXTRA = "height"
        const val STREAM_FORMAT = "is_stream"
        const val REQUEST_CODE = 8254
    }
}
