/*
 * Renders a flat list of comment cells, picking a comment, reply or show-more layout from each
 * cell's type. The private commentCells list is the only data source, and every change to it is
 * followed by a RecyclerView notification and then commentsChangedCallback. Comment and reply
 * holders share one attachments view pool and the injected listeners. A show-more tap removes its
 * own row and asks the listener for the next page.
 */
package com.veltaza.feedc.screens.comments.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.models.CommentCellType
import com.veltaza.feedc.screens.comments.holders.CommentBaseHolder
import com.veltaza.feedc.screens.comments.holders.CommentItemHolder
import com.veltaza.feedc.screens.comments.holders.CommentShowMoreHolder
import com.veltaza.feedc.screens.comments.holders.CommentSubItemHolder
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener

class NewCommentAdapter(
    private var context: Context,
    private var onAttachmentClickListener: OnFeedAttachmentClickListener?,
    private var onCommentClickListener: OnCommentClickListener?,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
    private var commentsChangedCallback: (() -> Unit)?
): HoldersAdapter<CommentBaseHolder>(context) {

    /**
     * Backs every position; it changes only through the methods below, each of which notifies the
     * adapter before calling commentsChangedCallback.
     */
    private val commentCells: MutableList<CommentCell> = mutableListOf()

    /**
     * COMMENT and REPLY cells get their own layouts; MORE_COMMENTS and any other type fall through
     * to the show-more layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (commentCells[position].type) {
            CommentCellType.COMMENT -> COMMENT
            CommentCellType.REPLY -> SUB_COMMENT
            else -> SHOW_MORE
        }
    }

    override fun getItemId(position: Int): Long = commentCells.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentBaseHolder {
        return when (viewType) {
            COMMENT -> CommentItemHolder(
                context = context,
                containerView = LayoutInflater.from(context).inflate(R.layout.item_comment_item, parent, false),
                onCommentClickListener = onCommentClickListener,
                onAttachmentClickListener = onAttachmentClickListener,
                attachmentsViewPool = attachmentsViewPool
            )
            SUB_COMMENT -> CommentSubItemHolder(
                context = context,
                containerView = LayoutInflater.from(context).inflate(R.layout.item_comment_sub_item, parent, false),
                onCommentClickListener = onCommentClickListener,
                onAttachmentClickListener = onAttachmentClickListener,
                attachmentsViewPool = attachmentsViewPool
            )
            else -> CommentShowMoreHolder(
                context = context,
                containerView = LayoutInflater.from(context).inflate(R.layout.item_comment_show_more, parent, false),
                clickListener = { comment ->
                    // The "show more" cell is replaced by the page it requests
                    onCommentClickListener?.onCommentCellRemove(comment)
                    if (comment.parentId != null) {
                        // With a parentId, the requested page is that parent's replies; otherwise
                        // it is the next top-level page at the same pageIndex.
                        onCommentClickListener?.onCommentLoadReplies(comment.pageIndex, comment.parentId)
                    } else {
                        onCommentClickListener?.onCommentLoadMore(comment.pageIndex)
                    }
                }
            )
        }
    }

    override fun onBindViewHolder(holder: CommentBaseHolder, position: Int) {
        // The base adapter's binding runs before the holder binds its own cell.
        super.onBindViewHolder(holder, position)
        holder.bind(commentCells[position])
    }

    override fun getItemCount(): Int = commentCells.size

    /**
     * Replaces the whole list and redraws everything; an empty list leaves the adapter empty but
     * still fires the callback.
     */
    fun setAll(commentList: List<CommentCell>) {
        commentCells.clear()
        commentCells.addAll(commentList)
        notifyDataSetChanged()
        commentsChangedCallback?.invoke()
    }

    /**
     * Inserts at position and appends by default: with 5 cells and 3 new ones, they land at 5..7
     * and one range insert is sent. A position outside 0..size throws inside the try, so nothing
     * changes and the callback is skipped.
     */
    fun addAll(commentList: List<CommentCell>, position: Int = this.itemCount) {
        try {
            commentCells.addAll(position, commentList)
            notifyItemRangeInserted(position, commentList.size)
            commentsChangedCallback?.invoke()
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Follows the same rules as addAll for a single cell, including the silent skip on a bad
     * position.
     */
    fun add(cell: CommentCell, position: Int = this.itemCount) {
        try {
            commentCells.add(position, cell)
            notifyItemInserted(position)
            commentsChangedCallback?.invoke()
        } catch (ignore: Throwable) {
        }
    }

    fun clear() {
        commentCells.clear()
        notifyDataSetChanged()
        commentsChangedCallback?.invoke()
    }

    /**
     * Finds the first equal cell; if there is none, the list stays the same, but a full refresh
     * and the callback still run.
     */
    fun removeCell(cell: CommentCell) {
        val position = commentCells.indexOf(cell)
        commentCells.remove(cell)
        if (position > -1) {
            notifyItemRemoved(position)
        } else {
            notifyDataSetChanged()
        }
        commentsChangedCallback?.invoke()
    }

    /**
     * Only the last MORE_COMMENTS cell is removed; earlier ones stay in the list.
     */
    fun removeSeeMoreComments() {
        commentCells.lastOrNull { it.type == CommentCellType.MORE_COMMENTS }?.also {
            removeCell(it)
        }
    }

    /**
     * Counts top-level COMMENT cells only, leaving out replies and show-more rows.
     */
    fun getParentsCount() = commentCells.count { it.type == CommentCellType.COMMENT }

    companion object {
        private const val COMMENT = -1
        private const val SUB_COMMENT = -2
        private const val SHOW_MORE = -3
    }

}
