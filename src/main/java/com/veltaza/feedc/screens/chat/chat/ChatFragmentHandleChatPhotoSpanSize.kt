/*
 * Gives chat photo grid cells a span size chosen by the adapter's item count rather than by
 * position.
 */
package com.veltaza.feedc.screens.chat.chat

import androidx.recyclerview.widget.RecyclerView
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.veltaza.feedc.models.Chat

internal class ChatFragmentHandleChatPhotoSpanSize(
    private val recyclerView: RecyclerView?,
    private val chat: Chat?
): (Int) -> SpanSize {
    override fun invoke(position: Int): SpanSize {
        // For example, one item spans 2x2 and two items span 1x2 each; zero, three or more, or a
        // null adapter give 1x1.
        return when (recyclerView?.adapter?.itemCount) {
            1 -> SpanSize(2, 2)
            2 -> SpanSize(1, 2)
            else -> SpanSize(1, 1)
        }
    }
}
