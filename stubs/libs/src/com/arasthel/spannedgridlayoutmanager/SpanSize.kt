// Stand-in for SpannedGridLayoutManager's SpanSize (com.arasthel:spannedgridlayoutmanager): how many
// cells an item covers across (width) and down (height).
package com.arasthel.spannedgridlayoutmanager

data class SpanSize(val width: Int, val height: Int)
