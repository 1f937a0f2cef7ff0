package com.veltaza.feedc.screens.feed.halper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a horizontal list one item per fling: however fast the fling, the list settles on the item
 * next to the one in view, in the fling's direction.
 */
class SnapHelperOneByOne : LinearSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) return RecyclerView.NO_POSITION
        val currentView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
        val currentPosition = layoutManager.getPosition(currentView)
        if (currentPosition == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION
        val isHorizontal = (layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.VERTICAL
        val velocity = if (isHorizontal) velocityX else velocityY
        val target = when {
            velocity > 0 -> currentPosition + 1
            velocity < 0 -> currentPosition - 1
            else -> currentPosition
        }
        return target.coerceIn(0, layoutManager.itemCount - 1)
    }
}
