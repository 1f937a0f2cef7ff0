/*
 * Binds a "load more" row in the comments list. Its margin and alignment depend on the cell type,
 * and its background and text depend on whether the cell has a parent id. A click logs an
 * analytics event and then passes the cell to the optional callback. Long clicks are not consumed.
 */
package com.veltaza.feedc.screens.comments.holders

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.models.CommentCellType
import com.veltaza.feedc.network.AnalyticsManager

class CommentShowMoreHolder(
    private val context: Context,
    override val containerView: View,
    private val clickListener: ((CommentCell) -> (Unit))? = null
) : CommentBaseHolder(containerView) {

    override fun bind(item: CommentCell) {
        // MORE_REPLIES rows get a 48dp margin and start alignment, while MORE_COMMENTS rows get no
        // margin and are centered; any other type keeps whatever margin and gravity a recycled
        // view already had.
        if (item.type == CommentCellType.MORE_REPLIES) {
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.setMarginsDp(48f)
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.gravity =
                Gravity.START or Gravity.CENTER_VERTICAL
        } else if (item.type == CommentCellType.MORE_COMMENTS) {
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.setMarginsDp(0f)
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.gravity = Gravity.CENTER
        }

        // With a parent id the row has no background and shows underlined text from
        // loadMoreReplies. Otherwise it gets the rounded background and text from seeMore.
        if (item.parentId != null) {
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.setBackgroundResource(0)
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.setTextAsync(
                K.string.loadMoreReplies().capitalize().underlineText()
            )
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.load_more)
                ?.setBackgroundResource(R.drawable.round_corners_75_controls_background)
            containerView.findViewById<AppCompatTextView>(R.id.load_more)?.setTextAsync(
                K.string.seeMore().capitalize()
            )
        }

        // The listener is replaced on every bind, so a recycled row reports the cell it was last
        // bound to.
        containerView.findViewById<AppCompatTextView>(R.id.load_more)?.setOnClickListener {
            AnalyticsManager.getInstance(context)?.sendGeneralEvent(
                "View more replies taped",
                "Post View",
                null
            )
            // The analytics event is sent even when no callback was given.
            clickListener?.invoke(item)
        }
    }

    /**
     * Returning false leaves long clicks unconsumed.
     */
    override fun onLongClick(v: View?) = false
}
