package com.veltaza.feedc.extensions

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout

fun View.getPropertyFromTag(property: String): Any? {
    // Returns null when the tag is not a Map or lacks the key.
    return (this.tag as? Map<*, *>)?.get(property)
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isGone() = visibility == View.GONE

fun View.isVisible() = visibility == View.VISIBLE

fun View.wrapContentHeight() {
    // Reassigned so the view takes up the changed params. Does nothing when the view has no layout
    // params.
    layoutParams = layoutParams?.apply {
        height = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

fun View.setHeightDP(dp: Float) {
    layoutParams?.height = resources.dp2px(dp)
    requestLayout()
}

fun View.setHeightPX(px: Int) {
    // With no layout params, only a relayout is requested.
    layoutParams?.height = px
    requestLayout()
}

fun View.setWidthDP(dp: Float) {
    layoutParams?.width = resources.dp2px(dp)
    requestLayout()
}

fun View.setWidthPX(px: Int) {
    layoutParams?.width = px
    requestLayout()
}

fun View.setSizePX(px: Int) {
    layoutParams?.width = px
    layoutParams?.height = px
    requestLayout()
}

fun View.setSizeDP(dp: Float) {
    val px = resources.dp2px(dp)
    layoutParams?.width = px
    layoutParams?.height = px
    requestLayout()
}

fun View.setMarginsPx(
    startPx: Int? = null,
    endPx: Int? = null,
    topPx: Int? = null,
    bottomPx: Int? = null
) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        // A null argument leaves that margin unchanged. Nothing happens unless the params are
        // MarginLayoutParams.
        startPx?.let {
            leftMargin = it
        }
        endPx?.let {
            rightMargin = it
        }
        topPx?.let {
            topMargin = it
        }
        bottomPx?.let {
            bottomMargin = it
        }
        requestLayout()
    }
}

fun View.setMarginsDp(
    startDp: Float? = null,
    endDp: Float? = null,
    topDp: Float? = null,
    bottomDP: Float? = null
) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        // A null argument leaves that margin unchanged.
        startDp?.let {
            leftMargin = resources.dp2px(it)
        }
        endDp?.let {
            rightMargin = resources.dp2px(it)
        }
        topDp?.let {
            topMargin = resources.dp2px(it)
        }
        bottomDP?.let {
            bottomMargin = resources.dp2px(it)
        }
        requestLayout()
    }
}

/**
 * A null receiver returns null.
 */
fun View?.findSuitableParentForSnackBar(): ViewGroup? {
    var view: View? = this
    var fallback: ViewGroup? = null
    do {
        if (view is CoordinatorLayout) {
            // We've found a CoordinatorLayout, use it
            return view
        } else if (view is FrameLayout) {
            if (view.id == android.R.id.content) {
                // If we've hit the decor content view, then we didn't find a CoL in the
                // hierarchy, so use it.
                return view
            } else {
                // Remember this FrameLayout as a fallback
                fallback = view
            }
        }
        // Walk up the tree to the parent view, if there is one
        if (view != null) {
            val parent = view.parent
            view = if (parent is View) parent else null
        }
    } while (view != null)
    // No CoordinatorLayout or content view was found, so use the last FrameLayout
    // that we found (which may be null)
    return fallback
}
