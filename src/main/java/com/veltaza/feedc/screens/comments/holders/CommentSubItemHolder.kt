package com.veltaza.feedc.screens.comments.holders

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.utils.view.ArrowView
import com.joooonho.SelectableRoundedImageView

class CommentSubItemHolder(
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

    private val arrowView: ArrowView? = containerView.findViewById(R.id.iv_commentItem_arrow)
    private val ivAvatar = containerView.findViewById<SelectableRoundedImageView>(R.id.avatar)

    /**
     * Reserves 120dp, 40dp more than CommentItemHolder, for the deeper indent.
     */
    override fun getCommentTextWidth(): Int = getScreenWidth() - dp2px(resources, 120f)

    private fun resizeStartArrow() {
        arrowView?.run {
            layoutParams?.height = 0
            layoutParams = layoutParams
        }
        // Once laid out, stretch the arrow over the whole item and point it at the avatar's center
        containerView.viewTreeObserver?.run {
            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on its first call so each bind resizes once and listeners do not
                    // pile up across rebinds.
                    containerView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    arrowView?.run {
                        layoutParams?.height = containerView.height
                        layoutParams = layoutParams
                    }
                    // Points the arrow at the avatar's vertical center, e.g. avatar at y=16px and
                    // 48px tall gives 40.
                    arrowView?.yCoordinate = ivAvatar.y + ivAvatar.height / 2
                }
            })
        }
    }

    override fun bind(item: CommentCell) {
        super.bind(item)
        // Any non-null state shows the arrow; states other than ARROW and ARROW_END keep the shape
        // from the previous binding.
        if (item.getArrowState() != null) {
            when (item.getArrowState()) {
                ArrowView.State.ARROW -> arrowView?.stateArrow()
                ArrowView.State.ARROW_END -> arrowView?.stateArrowEnd()
                else -> {
                }
            }
            arrowView?.visible()
            resizeStartArrow()
        } else {
            arrowView?.gone()
        }
    }

    override fun resizeAttachmentList() {
        // With no adapter the count is 0 and the list collapses to zero height.
        val count: Int = mediaAdapter?.itemCount ?: 0
        // Example: a 1080px screen at 3x density gives 1080 - 432 = 648px.
        val width: Int = getScreenWidth() - dp2px(resources, 144f)
        if (count > 0) {
            rvCommentMedia?.setWidthPX(width)
            // Over three attachments the list is square; exactly three uses two thirds of the
            // width and one or two use 0.6, e.g. 648px wide gives 432px or 388px.
            if (count > 3) {
                rvCommentMedia?.setHeightPX(width)
            } else {
                val proportion = if (count < 3) 0.6f else 0.6666667f
                rvCommentMedia?.setHeightPX((proportion * width).toInt())
            }
        } else rvCommentMedia?.setHeightPX(0)
    }
}
