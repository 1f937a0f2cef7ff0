/*
 * Places and sizes the circular wave behind the voice record button and saves and restores the x
 * positions of the recording views. updateWavePosition finds the wave's center from the record
 * icon's position on screen and writes it into the wave's RelativeLayout margins.
 * showRecordBackground then grows the circle around that same center, animating from the last
 * size, so it must be called after updateWavePosition. saveX captures four views' x positions, and
 * loadX writes them back and resets their scale.
 */
package com.veltaza.feedc.screens.chat.chat.helper

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.getStatusBarHeight

class WaveHelper(private val rootView: View) {

    private val context: Context = rootView.context
    private val resources: Resources = context.resources
    private val statusBarHeight = resources.getStatusBarHeight()
    /**
     * Stays at -1 until updateWavePosition runs, and showRecordBackground reuses whatever center
     * is stored.
     */
    private var centerX = -1
    private var centerY = -1

    private var waveAnimator: ValueAnimator? = null
    /**
     * Extra size in pixels above the base 136dp, carried over between calls so each animation
     * starts from the last size.
     */
    private var diff = 0f
    private var waveX = 0f
    private var recordX = 0f
    private var slideX = 0f
    private var durationX = 0f

    fun updateWavePosition() {
        val recordWave = rootView.findViewById<FrameLayout>(R.id.record_wave)
        val recordImageView = rootView.findViewById<ImageView>(R.id.iv_record)
        if (recordWave != null && recordImageView != null) {
            val size = resources.dp2px(136f)
            val halfSize = size / 2
            val screenLocation = intArrayOf(0, 0)
            recordImageView.getLocationOnScreen(screenLocation)
            // The center sits 68dp minus 24dp, that is 44dp, in from the screen's right edge, so
            // part of the 136dp circle extends past that edge.
            centerX = getScreenWidth() - halfSize + resources.dp2px(24f)
            // Vertical center of the record icon in screen coordinates.
            centerY = screenLocation[1] + recordImageView.height / 2
            recordWave.layoutParams = recordWave.layoutParams?.apply {
                (this as RelativeLayout.LayoutParams).apply {
                    // The status bar height is subtracted to turn the screen y into a margin
                    // inside the root. The four margins center a box of the given size on
                    // (centerX, centerY).
                    topMargin = centerY - halfSize - statusBarHeight
                    marginStart = centerX - halfSize
                    bottomMargin = rootView.height - (centerY + halfSize)
                    marginEnd = rootView.width - (centerX + halfSize)
                }
                height = size
                width = size
            }
        }
    }

    fun showRecordBackground(percent: Float) {
        val minSize = resources.dp2px(136f)
        val maxSize = resources.dp2px(136f)
        // Both sizes are 136dp, so the growth is percent times 136dp: percent 0.5 adds 68dp, for a
        // 204dp circle.
        val targetDiff = percent * (maxSize * 2 - minSize)
        // Ending the running animator moves it to its final value, which sets diff to the previous
        // target before the new animation starts from it.
        waveAnimator?.end()
        waveAnimator = ValueAnimator.ofFloat(diff, targetDiff).apply {
            duration = 50
            addUpdateListener {
                diff = it.animatedValue as Float
                val recordWave = rootView.findViewById<FrameLayout>(R.id.record_wave)
                if (recordWave != null) {
                    recordWave.layoutParams = (recordWave.layoutParams as RelativeLayout.LayoutParams?)?.apply {
                        // The margins are recomputed each frame around the same stored center, so
                        // the circle grows evenly on all sides.
                        val size = minSize + diff
                        topMargin = (centerY - size / 2 - statusBarHeight).toInt()
                        marginStart = (centerX - size / 2).toInt()
                        bottomMargin = (rootView.height - (centerY + size / 2)).toInt()
                        marginEnd = (rootView.width - (centerX + size / 2)).toInt()
                        height = size.toInt()
                        width = size.toInt()
                    }
                }
            }
            start()
        }
    }

    fun saveX() {
        // A missing view is stored as 0f, which loadX would later apply as its x.
        waveX = rootView.findViewById<FrameLayout>(R.id.record_wave)?.x ?: 0f
        recordX = rootView.findViewById<FrameLayout>(R.id.recording_view)?.x ?: 0f
        slideX = rootView.findViewById<TextView>(R.id.chat_slide_textview)?.x ?: 0f
        durationX = rootView.findViewById<TextView>(R.id.chat_record_duration)?.x ?: 0f
    }

    fun loadX() {
        rootView.findViewById<FrameLayout>(R.id.record_wave)?.apply {
            x = waveX
            // Scale is reset along with position. The two text views only get scaleX back, and
            // their scaleY is left as it is.
            scaleX = 1f
            scaleY = 1f
        }
        rootView.findViewById<FrameLayout>(R.id.recording_view)?.apply {
            x = recordX
            scaleX = 1f
            scaleY = 1f
        }
        rootView.findViewById<TextView>(R.id.chat_slide_textview)?.apply {
            x = slideX
            scaleX = 1f
        }
        rootView.findViewById<TextView>(R.id.chat_record_duration)?.apply {
            x = durationX
            scaleX = 1f
        }
    }
}
