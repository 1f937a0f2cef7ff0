/*
 * Holds two thumb positions in percent and maps them onto a track that leaves one thumb width free
 * at each side. Drawing and touch both use the same mapping, thumbX and trackWidth. A touch down
 * picks the nearer thumb; moves change it within its neighbour's bound, and up or cancel lets it
 * go. Listeners hear each step along with the thumb index and value. setThumbValue is for code
 * that sets the range itself: it clamps to 0..100 and redraws, but does not notify the listeners
 * or check the order of the thumbs.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnRangeSeekBarListener

/**
 * A bar with two thumbs that pick a range, as percentages of the bar: thumb 0 is the start, thumb
 * 1 the end. The part outside the range is shaded. The thumbs can not cross and stay at least
 * minGap percent apart. Listeners hear onSeekStart, onSeek while dragging and onSeekStop.
 */
class RangeSeekBarView : View {

    private val listeners = mutableListOf<OnRangeSeekBarListener>()
    /**
     * Index 0 is the start and index 1 the end, each in 0..100.
     */
    private val thumbValues = floatArrayOf(0f, 100f)
    /**
     * -1 when no drag is going on; moves and ups without a prior down are ignored.
     */
    private var draggedThumb = -1
    private val thumbWidth = resources.dp2px(12f).toFloat()
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The least distance between the thumbs, in percent.
     */
    var minGap = 1f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        thumbPaint.color = ContextCompat.getColor(context, R.color.primary)
        shadePaint.color = Color.argb(150, 0, 0, 0)
        borderPaint.color = ContextCompat.getColor(context, R.color.primary)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = resources.dp2px(2f).toFloat()
    }

    fun addOnRangeSeekBarListener(listener: OnRangeSeekBarListener) {
        listeners.add(listener)
    }

    /**
     * Throws for any index other than 0 or 1.
     */
    fun getThumbValue(index: Int): Float = thumbValues[index]

    fun setThumbValue(index: Int, value: Float) {
        thumbValues[index] = value.coerceIn(0f, 100f)
        invalidate()
    }

    /**
     * At least 1 so the division in onTouchEvent has a nonzero divisor before layout or when the
     * view is narrower than two thumbs.
     */
    private fun trackWidth(): Float = (width - 2 * thumbWidth).coerceAtLeast(1f)

    /**
     * With width 312 and thumbWidth 12 the track is 288, so 50% lands at 12 + 144 = 156.
     */
    private fun thumbX(index: Int): Float = thumbWidth + thumbValues[index] / 100f * trackWidth()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val startX = thumbX(0)
        val endX = thumbX(1)
        val height = height.toFloat()
        // The start thumb sits to the left of startX and the end thumb to the right of endX, so
        // the shaded parts start past the thumbs.
        canvas.drawRect(0f, 0f, startX - thumbWidth, height, shadePaint)
        canvas.drawRect(endX + thumbWidth, 0f, width.toFloat(), height, shadePaint)
        canvas.drawRect(startX, 0f, endX, height, borderPaint)
        canvas.drawRect(startX - thumbWidth, 0f, startX, height, thumbPaint)
        canvas.drawRect(endX, 0f, endX + thumbWidth, height, thumbPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs on each size change, giving every listener both current values.
        listeners.forEach {
            it.onCreate(this, 0, thumbValues[0])
            it.onCreate(this, 1, thumbValues[1])
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // From the example above, a touch at x = 84 gives (84 - 12) / 288 * 100 = 25; touches past
        // the ends clamp to 0 or 100.
        val value = ((event.x - thumbWidth) / trackWidth() * 100f).coerceIn(0f, 100f)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb is picked up.
                draggedThumb = if (Math.abs(event.x - thumbX(0)) <= Math.abs(event.x - thumbX(1))) 0 else 1
                // The down only picks the thumb up; its value changes with the first move.
                listeners.forEach { it.onSeekStart(this, draggedThumb, thumbValues[draggedThumb]) }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggedThumb < 0) return false
                thumbValues[draggedThumb] = if (draggedThumb == 0) {
                    // The final clamp to 0..100 comes after the gap bound: with thumb 1 at 100 and
                    // a gap of 1, thumb 0 stops at 99, but with thumb 1 at 0.5 thumb 0 is held at
                    // 0.
                    value.coerceAtMost(thumbValues[1] - minGap)
                } else {
                    value.coerceAtLeast(thumbValues[0] + minGap)
                }.coerceIn(0f, 100f)
                invalidate()
                listeners.forEach { it.onSeek(this, draggedThumb, thumbValues[draggedThumb]) }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (draggedThumb < 0) return false
                listeners.forEach { it.onSeekStop(this, draggedThumb, thumbValues[draggedThumb]) }
                draggedThumb = -1
                return true
            }
        }
        // Other actions, such as extra pointers going down, are not consumed.
        return false
    }
}
