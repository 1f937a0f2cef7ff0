/*
 * Item decoration giving each item the same fixed offsets on all four sides, optionally none when
 * the list holds exactly one item.
 */
package com.veltaza.feedc.utils.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecorator(
    val left: Int ,
    val top: Int ,
    val right: Int ,
    val bottom: Int ,
    private val useMarginsForSingleItem : Boolean = true) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect , view: View , parent: RecyclerView , state: RecyclerView.State) {
        var size = parent.adapter?.itemCount ?: 0
        // Offsets are skipped only for a single item with the flag false; a missing adapter counts
        // as zero items and still gets offsets.
        if (size != 1 || (size == 1 && useMarginsForSingleItem)) {
            outRect.left = (left)
            outRect.top = (top)
            outRect.right = (right)
            outRect.bottom = (bottom)
        }

    }
}
