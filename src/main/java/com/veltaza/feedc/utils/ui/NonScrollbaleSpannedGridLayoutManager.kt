/*
 * Spanned grid layout manager whose scroll checks both return false, so RecyclerView treats it as
 * unscrollable in either direction.
 */
package com.veltaza.feedc.utils.ui

import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager

class NonScrollbaleSpannedGridLayoutManager(orientation: SpannedGridLayoutManager.Orientation, spans: Int) : SpannedGridLayoutManager(orientation, spans) {


    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
