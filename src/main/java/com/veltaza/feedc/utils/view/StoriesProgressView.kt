package com.veltaza.feedc.utils.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px

/**
 * The row of segment bars above a story: one segment per story, filled for stories already seen,
 * filling over its duration for the current one, empty for the rest. When the current segment is
 * full the listener hears onNext, or onComplete after the last one.
 */
class StoriesProgressView : LinearLayout {

    interface StoriesListener {
        fun onNext()
        fun onPrev()
        fun onComplete()
    }

    private val segments = mutableListOf<ProgressBar>()
    private var durations = longArrayOf()
    private var animator: ValueAnimator? = null
    private var storiesListener: StoriesListener? = null

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    /**
     * One segment per duration (milliseconds), e.g. [5000, 30000] gives two segments filling in 5
     * and 30 seconds.
     */
    fun setStoriesCountWithDurations(durations: LongArray) {
        animator?.cancel()
        this.durations = durations
        removeAllViews()
        segments.clear()
        durations.forEachIndexed { index, _ ->
            val segment = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            segment.max = SEGMENT_MAX
            // White fill over a half-transparent white track.
            segment.progressTintList = ColorStateList.valueOf(Color.WHITE)
            segment.progressBackgroundTintList = ColorStateList.valueOf(Color.argb(100, 255, 255, 255))
            addView(segment, LayoutParams(0, resources.dp2px(2f), 1f).apply {
                if (index > 0) leftMargin = resources.dp2px(4f)
            })
            segments.add(segment)
        }
    }

    fun setStoriesListener(listener: StoriesListener?) {
        storiesListener = listener
    }

    /**
     * Stops the running segment and shows the stories before current as seen and the rest as
     * unseen.
     */
    fun setMax(current: Int) {
        animator?.cancel()
        animator = null
        segments.forEachIndexed { index, segment ->
            segment.progress = if (index < current) SEGMENT_MAX else 0
        }
    }

    /**
     * Starts filling the segment of the story at index from empty.
     */
    fun startStories(index: Int) {
        val segment = segments.getOrNull(index) ?: return
        setMax(index)
        animator = ValueAnimator.ofInt(0, SEGMENT_MAX).apply {
            duration = durations.getOrElse(index) { 0L }.coerceAtLeast(0L)
            interpolator = LinearInterpolator()
            addUpdateListener { segment.progress = it.animatedValue as Int }
            addListener(object : AnimatorListenerAdapter() {
                private var isCancelled = false

                override fun onAnimationCancel(animation: Animator) {
                    isCancelled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (isCancelled) return
                    if (index < segments.size - 1) storiesListener?.onNext() else storiesListener?.onComplete()
                }
            })
            start()
        }
    }

    fun pause() {
        animator?.pause()
    }

    fun resume() {
        animator?.resume()
    }

    fun destroy() {
        animator?.cancel()
        animator = null
        storiesListener = null
    }

    companion object {
        private const val SEGMENT_MAX = 1000
    }
}
