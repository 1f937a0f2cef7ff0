// Stand-in for SpannedGridLayoutManager (com.arasthel:spannedgridlayoutmanager): a grid of square
// cells, `spans` cells across the non-scrolling direction, where each item covers the cells its
// SpanSize gives and takes the first free place, row by row (column by column when horizontal).
package com.arasthel.spannedgridlayoutmanager

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

open class SpannedGridLayoutManager(val orientation: Orientation, val spans: Int) : RecyclerView.LayoutManager() {

    enum class Orientation { VERTICAL, HORIZONTAL }

    open class SpanSizeLookup(var lookupFunction: ((Int) -> SpanSize)? = null) {
        open fun getSpanSize(position: Int): SpanSize = lookupFunction?.invoke(position) ?: SpanSize(1, 1)
    }

    var spanSizeLookup: SpanSizeLookup? = null
        set(value) {
            field = value
            requestLayout()
        }

    /** Item frames in content coordinates, in adapter order. */
    private val frames = ArrayList<Rect>()
    private var contentLength = 0
    private var scrollOffset = 0

    init {
        require(spans >= 1) { "Span count should be at least 1. Provided $spans." }
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun canScrollVertically(): Boolean = orientation == Orientation.VERTICAL

    override fun canScrollHorizontally(): Boolean = orientation == Orientation.HORIZONTAL

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        computeFrames(state.itemCount)
        scrollOffset = scrollOffset.coerceIn(0, maxScroll())
        val insets = Rect()
        // Every item gets a view at once, and none is recycled while scrolling. The library, by
        // contrast, lays out and keeps only the items in view.
        for (position in frames.indices) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            layoutItem(view, frames[position], insets)
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (orientation != Orientation.VERTICAL) return 0
        val consumed = consumeScroll(dy)
        offsetChildrenVertical(-consumed)
        return consumed
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (orientation != Orientation.HORIZONTAL) return 0
        val consumed = consumeScroll(dx)
        offsetChildrenHorizontal(-consumed)
        return consumed
    }

    private fun consumeScroll(delta: Int): Int {
        if (childCount == 0) return 0
        val target = (scrollOffset + delta).coerceIn(0, maxScroll())
        val consumed = target - scrollOffset
        scrollOffset = target
        return consumed
    }

    private fun maxScroll(): Int {
        val viewport = if (orientation == Orientation.VERTICAL) height - paddingTop - paddingBottom else width - paddingLeft - paddingRight
        return max(0, contentLength - viewport)
    }

    /** Places every item: the first free run of cells that fits it, scanning lane by lane. */
    private fun computeFrames(itemCount: Int) {
        frames.clear()
        val crossLength = if (orientation == Orientation.VERTICAL) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom
        val cell = max(0, crossLength) / spans.toFloat()
        val occupied = ArrayList<BooleanArray>()
        var lanes = 0
        for (position in 0 until itemCount) {
            val size = spanSizeLookup?.getSpanSize(position) ?: SpanSize(1, 1)
            val across = min(max(1, if (orientation == Orientation.VERTICAL) size.width else size.height), spans)
            val along = max(1, if (orientation == Orientation.VERTICAL) size.height else size.width)
            var lane = 0
            var start = -1
            while (start < 0) {
                start = (0..spans - across).firstOrNull { fits(occupied, lane, it, along, across) } ?: -1
                if (start < 0) lane++
            }
            for (l in lane until lane + along) {
                while (occupied.size <= l) occupied.add(BooleanArray(spans))
                for (c in start until start + across) occupied[l][c] = true
            }
            lanes = max(lanes, lane + along)
            val crossStart = Math.round(start * cell)
            val crossEnd = Math.round((start + across) * cell)
            val alongStart = Math.round(lane * cell)
            val alongEnd = Math.round((lane + along) * cell)
            frames.add(
                if (orientation == Orientation.VERTICAL) Rect(crossStart, alongStart, crossEnd, alongEnd)
                else Rect(alongStart, crossStart, alongEnd, crossEnd)
            )
        }
        contentLength = Math.round(lanes * cell)
    }

    private fun fits(occupied: List<BooleanArray>, lane: Int, start: Int, along: Int, across: Int): Boolean {
        for (l in lane until lane + along) {
            if (l >= occupied.size) return true
            for (c in start until start + across) {
                if (occupied[l][c]) return false
            }
        }
        return true
    }

    private fun layoutItem(view: View, frame: Rect, insets: Rect) {
        val params = view.layoutParams as RecyclerView.LayoutParams
        calculateItemDecorationsForChild(view, insets)
        val widthSize = frame.width() - insets.left - insets.right - params.leftMargin - params.rightMargin
        val heightSize = frame.height() - insets.top - insets.bottom - params.topMargin - params.bottomMargin
        view.measure(
            View.MeasureSpec.makeMeasureSpec(max(0, widthSize), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(max(0, heightSize), View.MeasureSpec.EXACTLY)
        )
        val scrollX = if (orientation == Orientation.HORIZONTAL) scrollOffset else 0
        val scrollY = if (orientation == Orientation.VERTICAL) scrollOffset else 0
        val left = paddingLeft + frame.left - scrollX
        val top = paddingTop + frame.top - scrollY
        layoutDecoratedWithMargins(view, left, top, left + frame.width(), top + frame.height())
    }
}
