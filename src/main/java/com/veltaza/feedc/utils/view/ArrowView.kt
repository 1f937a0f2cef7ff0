/*
 * Draws a thin connector whose shape depends on one of three states. ARROW_START draws a vertical
 * centre line from topGap down to the bottom. ARROW draws a full-height centre line plus a curved
 * bend at yCoordinate that turns into a horizontal line ending in an arrowhead at the right edge.
 * ARROW_END draws the same bend and arrow, but its vertical line stops at yCoordinate. Callers set
 * yCoordinate, then call a state method, which stores the state and invalidates the view so onDraw
 * repaints it.
 */
package com.veltaza.feedc.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px

class ArrowView : View {
    private var arrowColor = Color.BLACK
    /**
     * Raw pixels, not dp: the size of the bend and how far below yCoordinate the horizontal line
     * runs.
     */
    private var pathShift = 10
    /**
     * Setting this does not invalidate the view, so the change shows only after a state method or
     * some other redraw.
     */
    var yCoordinate = 0f
    private var topGap = 0f
    private var rightGap = 0f
    /**
     * Arm length of the arrowhead in both x and y, so each arm slopes at 45 degrees.
     */
    private var arrowShift = 0f

    enum class State {
        ARROW_START, ARROW, ARROW_END
    }

    /**
     * The view starts in the ARROW_START state.
     */
    private var state = State.ARROW_START

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Assigned in init, which every constructor calls, so it is ready before onDraw.
     */
    private lateinit var paint: Paint
    private fun init() {
        arrowColor = ContextCompat.getColor(context, R.color.border);
        val resources = context.resources
        topGap = resources.dp2px(10f).toFloat()
        // Raw pixels, unlike the dp-converted gaps around it.
        rightGap = 4f
        arrowShift = resources.dp2px(5f).toFloat()
        paint = Paint()
        paint.strokeWidth = resources.dp2px(1F).toFloat()
        paint.color = arrowColor
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
    }

    fun stateArrowStart() {
        state = State.ARROW_START
        invalidate()
    }

    fun stateArrowEnd() {
        state = State.ARROW_END
        invalidate()
    }

    fun stateArrow() {
        state = State.ARROW
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        var startX: Float
        var startY: Float
        var endX: Float
        var endY: Float
        val path = Path()
        path.reset()
        // Quadratic bend from (cx, y) via control (cx, y+10) to (cx+10, y+10); with cx=40 and y=50
        // it runs from (40,50) through (40,60) to (50,60).
        path.moveTo(cx, yCoordinate)
        path.quadTo(cx, yCoordinate + pathShift, cx + pathShift, yCoordinate + pathShift)
        when (state) {
            State.ARROW -> {
                startX = cx
                startY = 0f
                endX = cx
                endY = height.toFloat()
                canvas.drawLine(startX, startY, endX, endY, paint)
                canvas.drawPath(path, paint)
                startX = cx + pathShift
                startY = yCoordinate + pathShift
                // The horizontal line runs from the bend's end to 4px short of the right edge;
                // with a width of 100 it ends at x=96.
                endX = width - rightGap
                endY = yCoordinate + pathShift
                canvas.drawLine(startX, startY, endX, endY, paint)
                startX = width - rightGap
                startY = yCoordinate + pathShift
                // The upper arrowhead arm goes from the tip back arrowShift left and up; with a
                // 15px arrowShift and tip (96,60), it ends at (81,45).
                endX = width - rightGap - arrowShift
                endY = yCoordinate + pathShift - arrowShift
                canvas.drawLine(startX, startY, endX, endY, paint)
                startX = width - rightGap
                startY = yCoordinate + pathShift
                endX = width - rightGap - arrowShift
                // The lower arm mirrors the upper one downward, ending at (81,75) in the same
                // example.
                endY = yCoordinate + pathShift + arrowShift
                canvas.drawLine(startX, startY, endX, endY, paint)
            }
            State.ARROW_END -> {
                startX = cx
                startY = 0f
                endX = cx
                // The vertical line stops where the bend starts, so nothing is drawn below it in
                // this state.
                endY = yCoordinate
                canvas.drawLine(startX, startY, endX, endY, paint)
                canvas.drawPath(path, paint)
                startX = cx + pathShift
                startY = yCoordinate + pathShift
                endX = width - rightGap
                endY = yCoordinate + pathShift
                canvas.drawLine(startX, startY, endX, endY, paint)
                startX = width - rightGap
                startY = yCoordinate + pathShift
                endX = width - rightGap - arrowShift
                endY = yCoordinate + pathShift - arrowShift
                canvas.drawLine(startX, startY, endX, endY, paint)
                startX = width - rightGap
                startY = yCoordinate + pathShift
                endX = width - rightGap - arrowShift
                endY = yCoordinate + pathShift + arrowShift
                canvas.drawLine(startX, startY, endX, endY, paint)
            }
            State.ARROW_START -> {
                startX = cx
                // The line starts topGap below the top, and the bend path built above is not drawn
                // in this state.
                startY = topGap
                endX = cx
                endY = height.toFloat()
                canvas.drawLine(startX, startY, endX, endY, paint)
            }
        }
    }
}
