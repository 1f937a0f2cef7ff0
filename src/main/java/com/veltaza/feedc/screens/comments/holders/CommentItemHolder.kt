/*
 * Binds a top-level comment row, adding a start arrow that runs down from the avatar on top of
 * CommentBaseItemHolder's shared binding. bind runs the base binding first, stores the cell, and
 * then shows or hides the arrow according to the cell's arrow state. When the arrow is shown, its
 * height is first reset to zero. After the next layout pass, it is set to the row height minus the
 * avatar's bottom edge.
 */
package com.veltaza.feedc.screens.comments.holders

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.utils.view.ArrowView
import com.joooonho.SelectableRoundedImageView

class CommentItemHolder(
    private val context: Context,
    override val containerView: View,
    onCommentClickListener: OnCommentClickListener?,
    onAttachmentClickListener: OnFeedAttachmentClickListener?,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : CommentBaseItemHolder(
    context,
    containerView,
    onCommentClickListener,
    onAttachmentClickListener,
    attachmentsViewPool
) {

    /**
     * Set in bind before updateArrow reads it; reading it before the first bind throws.
     */
    private lateinit var item: CommentCell

    /**
     * Nullable because findViewById returns null when the layout lacks this view, so every use
     * goes through a safe call.
     */
    private val startArrowView: ArrowView? =
        containerView.findViewById(R.id.iv_commentItem_arrowStart)

    /**
     * The !! makes construction fail at once if the layout has no avatar view.
     */
    private val ivAvatar = containerView.findViewById<SelectableRoundedImageView>(R.id.avatar)!!

    /**
     * Screen width minus a fixed 80dp; the sub-item holder subtracts 120dp instead.
     */
    override fun getCommentTextWidth(): Int = getScreenWidth() - dp2px(resources, 80f)

    private fun resizeStartArrow() {
        startArrowView?.run {
            // Collapse the arrow first so a height left from an earlier bind cannot inflate the
            // row's measured height; reassigning layoutParams requests a new layout.
            layoutParams?.height = 0
            layoutParams = layoutParams
        }
        // Once laid out, stretch the arrow from below the avatar to the bottom of the item
        containerView.viewTreeObserver?.run {
            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed at once, so the height is applied only for this one layout pass and
                    // not on every later one.
                    containerView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    startArrowView?.run {
                        // Spans from the avatar's bottom to the row's bottom, e.g. a 300px row
                        // with the avatar bottom at 100px gives a 200px arrow.
                        layoutParams?.height = containerView.height - ivAvatar.bottom
                        layoutParams = layoutParams
                    }
                }
            })
        }
    }

    private fun updateArrow() {
        // Only ARROW_START shows this arrow; null or any other state hides it.
        if (item.getArrowState() != null && item.getArrowState() == ArrowView.State.ARROW_START) {
            startArrowView?.stateArrowStart()
            startArrowView?.visible()
            resizeStartArrow()
        } else {
            startArrowView?.gone()
        }
    }

    override fun bind(item: CommentCell) {
        // The base binding runs first, and the cell is stored before updateArrow so that the arrow
        // reads the new cell.
        super.bind(item)
        this@CommentItemHolder.item = item
        updateArrow()
    }
}
