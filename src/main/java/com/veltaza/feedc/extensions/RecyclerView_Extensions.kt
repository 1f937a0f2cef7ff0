/*
 * Scrolling and spacing helpers for RecyclerView. The two smooth-scroll variants differ in where
 * the target item ends up. setSpaceBetweenItems replaces every item decoration with one
 * SpaceItemDecorator sized from dp values.
 */
package com.veltaza.feedc.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.utils.ui.SpaceItemDecorator

fun RecyclerView.autoScrollToPosition(position: Int) {
    var firstVisibleItemIndex = if (layoutManager is LinearLayoutManager)
        (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: 0
    else 0

    // When the target is more than five items above the first fully visible item, jump close to it
    // first so the smooth scroll stays short; e.g. first visible 20 and target 3 jumps to 8, then
    // smooth-scrolls to 3. With a non-linear layout manager the index is 0, so no jump happens.
    if ((firstVisibleItemIndex - position) > 5) {
        scrollToPosition(position + 5)
    }
    smoothScrollToPosition(position)
}

fun RecyclerView.smoothScrollToItemStart(position: Int) {
    // SNAP_TO_START puts the target's top edge at the list's top edge, not wherever it first
    // becomes visible.
    val smoothScroller: RecyclerView.SmoothScroller =
        object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
    smoothScroller.targetPosition = position
    layoutManager?.startSmoothScroll(smoothScroller)
}

/**
 * Add spacing between recyclerView elements using SpaceItemDecorator
 */
fun RecyclerView.setSpaceBetweenItems(
    leftDp: Float = 0f,
    topDp: Float = 0f,
    rightDp: Float = 0f,
    bottomDp: Float = 0f,
    useMarginsForSingleItem: Boolean = true
) {
    // All decorations are removed, not only earlier spacers, so repeated calls replace the spacing
    // instead of stacking it.
    if (itemDecorationCount > 0) {
        // Each removal shifts the remaining decorations down, so always remove the first one
        repeat(itemDecorationCount) {
            removeItemDecorationAt(0)
        }
    }

    addItemDecoration(
        SpaceItemDecorator(
            resources.dp2px(leftDp),
            resources.dp2px(topDp),
            resources.dp2px(rightDp),
            resources.dp2px(bottomDp),
            useMarginsForSingleItem
        )
    )
}
