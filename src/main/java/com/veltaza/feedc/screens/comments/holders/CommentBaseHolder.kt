/*
 * Base for view holders in the comments list; each subclass fills its row from a CommentCell in
 * bind and supplies its own long-click handling.
 */
package com.veltaza.feedc.screens.comments.holders

import android.view.View
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.CommentCell
import kotlinx.android.extensions.LayoutContainer

abstract class CommentBaseHolder(override val containerView: View) :
    BaseViewHolder(containerView),
    View.OnLongClickListener,
    LayoutContainer {

    /**
     * Called for each cell shown, including when a recycled view is reused, so it must reset any
     * view state it changes.
     */
    abstract fun bind(item: CommentCell)
}
