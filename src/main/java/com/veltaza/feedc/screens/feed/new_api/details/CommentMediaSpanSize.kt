/*
 * Gives every position in the comment media grid the same SpanSize(4, 3) and ignores the position
 * argument.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import com.arasthel.spannedgridlayoutmanager.SpanSize

object CommentMediaSpanSize: Function1<Int, SpanSize> {
    override fun invoke(position: Int): SpanSize {

        return SpanSize(4, 3)
    }
}
