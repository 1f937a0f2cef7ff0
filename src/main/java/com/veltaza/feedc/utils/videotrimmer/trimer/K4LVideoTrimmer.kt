/*
 * Joins a VideoView, a RangeSeekBarView and the trim call into one flow. When the video is
 * prepared, its duration sets the range to the start and the end or the maximum length. Thumb
 * moves, in percent of the bar, turn into milliseconds in startMs and endMs; the views seek to
 * that frame and the labels are updated. Playing runs from startMs and is stopped near endMs by a
 * check posted on the main handler. Saving sends both times to VideoPresenter, and this view
 * passes the presenter's progress, result and error callbacks to the OnTrimVideoListener.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnK4LVideoListener
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnRangeSeekBarListener
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnTrimVideoListener
import com.veltaza.feedc.utils.videotrimmer.trimer.view.RangeSeekBarView
import com.veltaza.feedc.utils.videotrimmer.utils.Progress
import java.io.File

/**
 * Video trimming screen content: a preview of the video, a range bar to pick the part to keep, the
 * start, end and length of that part, and cancel/save buttons. Save copies the video and cuts
 * the picked part into the destination folder through VideoPresenter, reporting to the
 * OnTrimVideoListener: onTrimStarted, progress, then getResult with the new file (or onError).
 */
class K4LVideoTrimmer : FrameLayout, VideoProcessingListener {

    private var videoUri: Uri? = null
    private var destinationPath: String? = null
    /**
     * Long.MAX_VALUE means no limit, so the length checks below never fire; set it before the
     * video is prepared for it to shape the starting range.
     */
    private var maxDurationMs = Long.MAX_VALUE
    /**
     * Milliseconds from the prepared player; stays 0 until then, so thumb moves before that give 0
     * ms.
     */
    private var durationMs = 0L
    private var startMs = 0L
    private var endMs = 0L
    private var onTrimVideoListener: OnTrimVideoListener? = null
    private var onK4LVideoListener: OnK4LVideoListener? = null
    /**
     * Built with this view as its listener; its callbacks arrive through the
     * VideoProcessingListener overrides at the end.
     */
    private val presenter = VideoPresenter(this, context)
    /**
     * Carries only the playback end check; clearing all its messages stops that check.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Found lazily so the lookup runs only after init has inflated the layout; a layout without
     * the id throws here.
     */
    private val videoView: VideoView by lazy { findViewById<VideoView>(R.id.trimmer_video)!! }
    private val rangeSeekBar: RangeSeekBarView by lazy { findViewById<RangeSeekBarView>(R.id.trimmer_range)!! }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        // Must come before any use of videoView or rangeSeekBar, which look into this inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true)
        findViewById<TextView>(R.id.trimmer_cancel)?.text = K.string.cancel()
        findViewById<TextView>(R.id.trimmer_save)?.text = K.string.save()
        findViewById<TextView>(R.id.trimmer_cancel)?.setOnClickListener {
            videoView.stopPlayback()
            onTrimVideoListener?.cancelAction()
        }
        findViewById<TextView>(R.id.trimmer_save)?.setOnClickListener { startTrimming() }
        videoView.setOnClickListener { togglePlayback() }
        videoView.setOnPreparedListener { player ->
            durationMs = player.duration.toLong()
            startMs = 0
            // With a 90 s video and a 30 s maximum, endMs is 30000 and thumb 1 goes to
            // 30000*100/90000 ≈ 33.3%.
            endMs = minOf(durationMs, maxDurationMs)
            rangeSeekBar.setThumbValue(0, 0f)
            rangeSeekBar.setThumbValue(1, if (durationMs > 0) endMs * 100f / durationMs else 100f)
            updateTimes()
            onK4LVideoListener?.onVideoPrepared()
        }
        videoView.setOnCompletionListener { showPlayIcon(true) }
        rangeSeekBar.addOnRangeSeekBarListener(object : OnRangeSeekBarListener {
            override fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {}

            override fun onSeek(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
                onRangeChanged(index, value)
            }

            override fun onSeekStart(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
                // Playback stops as soon as a thumb is picked up, so the seeks below are not
                // fought by the end check.
                pausePlayback()
            }

            override fun onSeekStop(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
                onRangeChanged(index, value)
            }
        })
    }

    /**
     * Moves the dragged end of the range and shows that frame. A range longer than the maximum
     * duration drags the other end along.
     */
    private fun onRangeChanged(index: Int, value: Float) {
        // The percent maps straight onto the duration: 40% of a 60000 ms video is 24000 ms.
        val positionMs = (durationMs * value / 100f).toLong()
        if (index == 0) {
            startMs = positionMs
            if (endMs - startMs > maxDurationMs) {
                endMs = startMs + maxDurationMs
                rangeSeekBar.setThumbValue(1, endMs * 100f / durationMs)
            }
            videoView.seekTo(startMs.toInt())
        } else {
            endMs = positionMs
            // With a 20 s maximum and the start at 10000 ms, dragging the end to 36000 ms moves
            // the start to 16000 ms, shown at 16000*100/60000 ≈ 26.7%.
            if (endMs - startMs > maxDurationMs) {
                startMs = endMs - maxDurationMs
                rangeSeekBar.setThumbValue(0, startMs * 100f / durationMs)
            }
            videoView.seekTo(endMs.toInt())
        }
        updateTimes()
    }

    private fun updateTimes() {
        findViewById<TextView>(R.id.trimmer_time_start)?.text = DateUtils.getStringDuration(startMs)
        findViewById<TextView>(R.id.trimmer_time_end)?.text = DateUtils.getStringDuration(endMs)
        findViewById<TextView>(R.id.trimmer_info)?.text = DateUtils.getStringDuration(endMs - startMs)
    }

    /**
     * Plays the picked range from its start, stopping at its end.
     */
    private fun togglePlayback() {
        if (videoView.isPlaying) {
            pausePlayback()
        } else {
            // A position outside [startMs, endMs) restarts from startMs; a position inside the
            // range resumes where it was.
            if (videoView.currentPosition < startMs || videoView.currentPosition >= endMs) videoView.seekTo(startMs.toInt())
            videoView.start()
            showPlayIcon(false)
            handler.post(object : Runnable {
                override fun run() {
                    // Stops checking once the player has stopped by itself, such as on completion.
                    if (!videoView.isPlaying) return
                    if (videoView.currentPosition >= endMs) {
                        // Checked every PLAYBACK_CHECK_MS, so playback may run up to about that
                        // long past endMs.
                        pausePlayback()
                    } else {
                        handler.postDelayed(this, PLAYBACK_CHECK_MS)
                    }
                }
            })
        }
    }

    private fun pausePlayback() {
        // Removes the pending end check along with anything else on this handler.
        handler.removeCallbacksAndMessages(null)
        if (videoView.isPlaying) videoView.pause()
        showPlayIcon(true)
    }

    private fun showPlayIcon(show: Boolean) {
        findViewById<ImageView>(R.id.trimmer_play)?.let { if (show) it.visible() else it.gone() }
    }

    private fun startTrimming() {
        val uri = videoUri ?: return
        pausePlayback()
        onTrimVideoListener?.onTrimStarted()
        // One stamp names both files, so the source copy and the trimmed result of a run belong
        // together.
        val stamp = System.currentTimeMillis()
        // The cache path gets a trailing separator because the names below are appended without
        // one.
        val folder = destinationPath ?: (context.cacheDir.absolutePath + File.separator)
        File(folder).mkdirs()
        presenter.trimVideoSample(
            "${folder}origin_$stamp.mp4",
            "${folder}trimmed_$stamp.mp4",
            startMs.toInt(),
            endMs.toInt(),
            onTrimVideoListener,
            uri
        )
    }

    /**
     * The longest part that can be kept, in seconds.
     */
    fun setMaxDuration(maxDurationSeconds: Int) {
        // 30 seconds becomes 30000 ms; it applies to later drags and the next prepare, not to a
        // range already set.
        maxDurationMs = maxDurationSeconds * 1000L
    }

    fun setOnTrimVideoListener(listener: OnTrimVideoListener?) {
        onTrimVideoListener = listener
    }

    fun setOnK4LVideoListener(listener: OnK4LVideoListener?) {
        onK4LVideoListener = listener
    }

    /**
     * The folder the trimmed file is written to, ending with a separator.
     */
    fun setDestinationPath(path: String) {
        destinationPath = path
    }

    fun setVideoPath(uri: Uri) {
        videoUri = uri
        // The range is set up again only when this video is prepared.
        videoView.setVideoURI(uri)
        videoView.requestFocus()
    }

    /**
     * Shows or hides the length of the picked part.
     */
    fun setVideoInformationVisibility(visible: Boolean) {
        findViewById<TextView>(R.id.trimmer_info)?.let { if (visible) it.visible() else it.gone() }
    }

    fun destroy() {
        // Stops the end check too, so it does not run on a stopped player.
        handler.removeCallbacksAndMessages(null)
        videoView.stopPlayback()
    }

    override fun onCompressionProgressChange(progress: Progress?) {
        // Each of these overrides only forwards to the current trim listener; with none set, the
        // event is dropped.
        onTrimVideoListener?.onCompressionProgressChange(progress)
    }

    override fun onCompressionAndTrimmingComplete(outputFile: String) {
        onTrimVideoListener?.getResult(outputFile)
    }

    override fun showError(error: String) {
        onTrimVideoListener?.onError(error)
    }

    companion object {
        private const val PLAYBACK_CHECK_MS = 100L
    }
}
