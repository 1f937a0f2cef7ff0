/*
 * Drives the detail screen for one post as a RecyclerView adapter built on BaseFeedAdapter. It
 * adds three cell kinds (the post details, a single comment-list cell and the comment widget) and
 * hands every other cell type back to the base class. All comments live in one flat commentList
 * inside the COMMENTS FeedCell, holding top-level comments, replies and "more" markers. Each
 * mutating method edits that list and mirrors the same edit, at the same index, into the
 * commentAdapter of every PostCommentListHolder in holders, so both lists must keep identical
 * order.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.models.CommentCellType
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.holders.PostCommentListHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostCommentWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostDetailsHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.BlockerWidgetListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnCommentWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostDetailsClickListener
import com.veltaza.feedc.utils.view.ArrowView

/**
 * The attachmentsViewPool is passed to both the base adapter and the detail and comment-list
 * holders, so all of them recycle attachment views from one shared pool.
 */
class PostDetailsAdapter(
    private val context: Context,
    private val onPostDetailsClickListener: OnPostDetailsClickListener?,
    private val onPostClickListener: OnPostClickListener?,
    private val onFeedAttachmentClickListener: OnFeedAttachmentClickListener?,
    private val onCommentWidgetClickListener: OnCommentWidgetClickListener?,
    private val onCommentClickListener: OnCommentClickListener?,
    private val blockerWidgetListener: BlockerWidgetListener?,

    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
) : BaseFeedAdapter(
    context = context,
    onPostClickListener = onPostClickListener,
    onFeedAttachmentClickListener = onFeedAttachmentClickListener,
    attachmentsViewPool = attachmentsViewPool,
) {
    /**
     * Passed to PostDetailsHolder.bind on every bind, so changing it only affects details cells
     * bound afterwards.
     */
    var prefillModel = false

    // view types of the detail cells
    override fun getItemViewType(position: Int): Int {
        // Only the three detail cell types get their own view types; every other FeedCellType
        // keeps whatever view type the base adapter assigns.
        return when (feeds[position].type) {
            FeedCellType.POST_DETAILS -> DETAILS
            FeedCellType.COMMENTS -> COMMENT_LIST
            FeedCellType.COMMENT_WIDGET -> COMMENT_WIDGET
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            DETAILS -> {
                PostDetailsHolder(
                    inflateViewByID(R.layout.item_post_details, parent),
                    context,
                    onPostDetailsClickListener,
                    blockerWidgetListener,
                    attachmentsViewPool
                )
            }

            COMMENT_LIST -> {
                PostCommentListHolder(
                    inflateViewByID(R.layout.item_feed_comments_cell, parent),
                    context, onCommentClickListener, attachmentsViewPool
                )
            }

            COMMENT_WIDGET -> {
                PostCommentWidgetHolder(
                    inflateViewByID(R.layout.item_feed_comment_widget, parent),
                    context, onCommentWidgetClickListener
                )
            }

            else -> {
                // Holders created by the base adapter are reused as they are, except that a
                // PostHolder gets an 8dp end margin on this screen.
                val baseHolder = super.onCreateViewHolder(parent, viewType)
                if (baseHolder is PostHolder) {
                    baseHolder.itemView.setMarginsDp(endDp = 8f)
                }
                baseHolder
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The base binding runs first for every holder. The detail kinds are then bound, and the
        // safe casts skip binding if the holder type does not match the view type.
        super.onBindViewHolder(holder, position)

        when (getItemViewType(position)) {
            DETAILS -> {
                val postDetailsHolder = holder as? PostDetailsHolder
                postDetailsHolder?.bind(feeds[position].post, prefillModel)
            }
            COMMENT_LIST -> {
                val postCommentHolder = holder as? PostCommentListHolder
                postCommentHolder?.bind(feeds[position])
            }
            COMMENT_WIDGET -> {
                val commentWidgetHolder = holder as? PostCommentWidgetHolder
                commentWidgetHolder?.bind(feeds[position])
            }
        }

        // Adds a 90dp bottom margin only when there are more than three items, this is the last
        // position, it is not the widget, and no PostDetailsHolder is visible. For example, with
        // itemCount 5 and position 4 holding a PostHolder while the details cell is scrolled away,
        // the margin is 90dp. Every other bind resets it to 0, because recycled views would
        // otherwise keep the old margin.
        if (itemCount > 3
            && position == itemCount - 1
            && holder !is PostCommentWidgetHolder
            && visibleHolders.filterIsInstance<PostDetailsHolder>().isEmpty()
        ) {
            holder.itemView.setMarginsDp(bottomDP = 90f)
        } else {
            holder.itemView.setMarginsDp(bottomDP = 0f)
        }
    }

    override fun addFeedCells(cells: List<FeedCell>, startPosition: Int) {
        if (cells.isNotEmpty()) {
            // The lookup uses positions from before the base insertion, so startPosition - 1 is
            // the cell that was last before these cells are appended.
            findHolder { it.adapterPosition == startPosition - 1 }?.itemView?.setMarginsDp(
                bottomDP =  0f // the previous last cell no longer needs the extra bottom margin
            )
        }
        super.addFeedCells(cells, startPosition)
    }

    fun getMainPost(): PostModel? {
        // Returns null when no POST_DETAILS cell exists.
        return feeds.firstOrNull { it.type == FeedCellType.POST_DETAILS }?.post
    }

    /**
     * Builds the cells for a page of top-level comments and skips any comment whose id is already
     * in the list. Every comment with replyCount > 0 is followed by a page-0 MORE_REPLIES marker,
     * and one MORE_COMMENTS marker goes at the end. For example, A (2 replies) and B (0) with
     * nextPageIndex 3 give [COMMENT A, MORE_REPLIES parent A page 0, COMMENT B, MORE_COMMENTS page
     * 3].
     */
    fun addCommentList(commentList: List<Comment>, nextPageIndex: Int) {
        if (commentList.isNotEmpty()) {
            // An empty page adds nothing at all, not even a MORE_COMMENTS marker.
            addCommentsCellIfNecessary()

            val commentListCell = feeds.firstOrNull { it.type == FeedCellType.COMMENTS }
            val cellsToInsert = arrayListOf<CommentCell>()

            commentList
                .filterNot { comment ->
                    commentListCell?.commentList?.any { it.comment?.id == comment.id } == true
                }
                .forEach { comment ->
                    val cell = CommentCell().apply {
                        type = CommentCellType.COMMENT
                        this.comment = comment
                    }
                    cellsToInsert.add(cell)

                    if (comment.replyCount > 0) {
                        cellsToInsert.add(
                            CommentCell().apply {
                                type = CommentCellType.MORE_REPLIES
                                pageIndex = 0
                                parentId = comment.id
                            }
                        )
                    }
                }

            cellsToInsert.add(
                CommentCell().apply {
                    type = CommentCellType.MORE_COMMENTS
                    pageIndex = nextPageIndex
                }
            )
            // The insertion runs 500 ms later on the main looper, first into the holder adapters
            // and then into the backing list. The duplicate check above was made against the list
            // as it stood at call time.
            Handler(Looper.getMainLooper()).postDelayed({
                holders.filterIsInstance<PostCommentListHolder>().forEach {
                    it.commentAdapter?.addAll(cellsToInsert)
                }
                commentListCell?.commentList?.addAll(cellsToInsert)
            }, 500L)
        }
    }

    /**
     * Inserts a page of replies under the comment with id parentID and drops any reply already in
     * the list. New replies get ARROW, the last one gets ARROW_END, and a MORE_REPLIES marker
     * carrying nextPageIndex follows them.
     */
    fun addReplies(commentList: List<Comment>, parentID: String?, nextPageIndex: Int) {
        val cell = feeds.firstOrNull { it.type == FeedCellType.COMMENTS }
        val allCommentList = cell?.commentList
        val cellsToInsert = arrayListOf<CommentCell>()
        val newReplies = commentList.filterNot { comment ->
            allCommentList?.any { it.comment?.id == comment.id } == true
        }
        newReplies.forEachIndexed { index, comment ->
            val cellComment = CommentCell().apply {
                type = CommentCellType.REPLY
                this.comment = comment
                arrowState = if (index == newReplies.size - 1) {
                    ArrowView.State.ARROW_END // draw arrow End for last cell
                } else {
                    ArrowView.State.ARROW
                }
            }
            cellsToInsert.add(cellComment)
        }
        cellsToInsert.add(
            CommentCell().apply {
                type = CommentCellType.MORE_REPLIES
                pageIndex = nextPageIndex
                parentId = parentID
            }
        )

        val parentCommentCell = allCommentList?.firstOrNull { it.comment?.id == parentID }
        // The parent is marked as the start of the reply arrow before any anchor is searched for.
        parentCommentCell?.arrowState = ArrowView.State.ARROW_START
        // The child with the highest index is the latest-placed existing reply of this parent. For
        // example, in [P, R1, R2] the lastChild is R2 at index 2, and the new cells go in from
        // index 3.
        val lastChild = allCommentList?.filter { it.comment?.parentId == parentID }?.maxByOrNull {
            val index = allCommentList.indexOf(it)
            index
        }

        if (lastChild != null) {
            val index = allCommentList.indexOf(lastChild)
            if (index > -1) {
                // The previous last reply drops its end arrow because the new replies now continue
                // the line below it.
                allCommentList[index].arrowState = ArrowView.State.ARROW
                allCommentList.addAll(index + 1, cellsToInsert)
                val parentIndex =
                    if (parentCommentCell != null) allCommentList.indexOf(parentCommentCell) else -1
                // parentIndex is taken after the insertion, but the parent sits before index, so
                // its position is unchanged. Each holder adapter gets the same insertion plus
                // refreshes for the old last reply and the parent, whose arrow states changed.
                holders.filterIsInstance<PostCommentListHolder>()
                    .forEach {
                        it.commentAdapter?.addAll(cellsToInsert, index + 1)
                        it.commentAdapter?.notifyItemChanged(index)
                        if (parentIndex > -1) {
                            it.commentAdapter?.notifyItemChanged(parentIndex)
                        }
                    }
                return
            }
        } else if (parentCommentCell != null) {
            // The non-null assertion holds because parentCommentCell was found inside
            // allCommentList. With no existing replies, the new cells go directly after the
            // parent.
            val index = allCommentList!!.indexOf(parentCommentCell)
            if (index > -1) {
                allCommentList.addAll(index + 1, cellsToInsert)
                holders.filterIsInstance<PostCommentListHolder>()
                    .forEach {
                        it.commentAdapter?.addAll(cellsToInsert, index + 1)
                        it.commentAdapter?.notifyItemChanged(index)
                    }
                return
            }
        }
        // Reached when neither a previous reply nor the parent is found. The new cells are not
        // inserted, and each comment-list cell is only rebound through the outer adapter.
        holders.filterIsInstance<PostCommentListHolder>()
            .forEach { notifyItemChanged(it.adapterPosition) }
    }

    /**
     * Adds one newly posted comment, creating the COMMENTS cell first if needed. A non-null
     * parentId makes it a reply; otherwise it is a top-level comment.
     */
    fun addComment(commentItem: Comment) {
        addCommentsCellIfNecessary()

        val cell = feeds.firstOrNull { it.type == FeedCellType.COMMENTS }
        val allCommentList = cell?.commentList
        val commentParentId = commentItem.parentId
        val parentComment =
            allCommentList?.firstOrNull { it.comment?.id == commentParentId }
        parentComment?.arrowState = ArrowView.State.ARROW_START
        // inserting a reply..
        if (commentParentId != null) {
            val cellComment = CommentCell().apply {
                type = CommentCellType.REPLY
                comment = commentItem
                // A new reply is always placed after the existing replies, so it always ends the
                // arrow.
                arrowState = ArrowView.State.ARROW_END
            }
            // find the last reply item
            val lastChild =
                allCommentList?.filter { it.comment?.parentId == commentParentId }?.maxByOrNull {
                    val index = allCommentList.indexOf(it)
                    index
                }

            if (lastChild != null) {
                val index = allCommentList.indexOf(lastChild)
                if (index > -1) {
                    // The earlier last reply is set to ARROW before the insertion so that the
                    // change notification at index refers to it.
                    allCommentList[index].arrowState = ArrowView.State.ARROW
                    val parentIndex =
                        if (parentComment != null) allCommentList.indexOf(parentComment) else -1
                    allCommentList.add(index + 1, cellComment)
                    holders.filterIsInstance<PostCommentListHolder>()
                        .forEach {
                            it.commentAdapter?.notifyItemChanged(index)
                            it.commentAdapter?.add(cellComment, index + 1)
                            if (parentIndex > -1) {
                                it.commentAdapter?.notifyItemChanged(parentIndex)
                            } // notify parent comment to update the arrow state
                        }
                    return
                }
            } else if (parentComment != null) {
                val index = allCommentList!!.indexOf(parentComment)
                if (index > -1) {
                    // Without earlier replies, the reply goes right after its parent, and index is
                    // the parent's own position for the arrow refresh.
                    allCommentList.add(index + 1, cellComment)
                    holders.filterIsInstance<PostCommentListHolder>()
                        .forEach {
                            it.commentAdapter?.add(cellComment, index + 1)
                            it.commentAdapter?.notifyItemChanged(index) // notify parent comment to update the arrow state
                        }
                    return
                }
            }
            // Neither anchor was found, so the reply cell is dropped and only the comment-list
            // cells are rebound.
            holders.filterIsInstance<PostCommentListHolder>()
                .forEach { notifyItemChanged(it.adapterPosition) }
        } else {
            val cell = CommentCell().apply {
                type = CommentCellType.COMMENT
                comment = commentItem
            }
            val commentListCells = allCommentList
            // The top-level comment is appended after 500 ms. In the backing list it lands after
            // all existing cells, including any MORE_COMMENTS marker.
            Handler(Looper.getMainLooper()).postDelayed({
                holders.filterIsInstance<PostCommentListHolder>().forEach {
                    it.commentAdapter?.add(cell)
                }
                commentListCells?.add(cell)
            }, 500L)
        }
    }

    /**
     * Creates the COMMENTS cell at index 1, directly after the first cell. With a standard list
     * this needs feeds to already hold at least one cell, otherwise add throws
     * IndexOutOfBoundsException.
     */
    private fun addCommentsCellIfNecessary() {
        if (feeds.none { it.type == FeedCellType.COMMENTS }) {
            val cell = FeedCell().apply {
                type = FeedCellType.COMMENTS
                marginBottomDp = 0f
                marginTopDp = 0f
            }
            feeds.add(1, cell)
            notifyItemInserted(1)
        }
    }

    fun getCommentWidgetPosition(): Int {
        // Returns the index of the first COMMENT_WIDGET cell, or -1 if there is none.
        for ((index, item) in feeds.withIndex()) {
            if (item.type == FeedCellType.COMMENT_WIDGET) {
                return index
            }
        }
        return -1
    }

    fun updateCommentCount(commentCount: Int) {
        // The stored count and each held list holder are updated directly, without notifying the
        // outer adapter.
        feeds.firstOrNull { it.type == FeedCellType.COMMENTS }?.commentCount = commentCount
        holders.filterIsInstance<PostCommentListHolder>().forEach {
            it.updateCommentCount(commentCount)
        }
    }

    /**
     * Looks up the cell by comment id and removes it only if one matches.
     */
    fun removeComment(comment: Comment?) {
        feeds.firstOrNull { it.type == FeedCellType.COMMENTS }?.commentList
            ?.firstOrNull { it.comment?.id == comment?.id }
            ?.let(::removeCommentCell)
    }

    fun removeCommentCell(cell: CommentCell) {
        val allComments = feeds.firstOrNull { it.type == FeedCellType.COMMENTS }?.commentList
        allComments?.remove(cell)

        // Removing a top-level COMMENT also removes its reply cells and its MORE_REPLIES markers,
        // matched by comment.parentId or by the cell's own parentId. For example, deleting A from
        // [A, R1 of A, MORE_REPLIES of A, B] leaves [B]. Removing a reply removes only that cell
        // and leaves the arrow states of its siblings as they are.
        val replies = if (cell.type == CommentCellType.COMMENT) {
            allComments?.filter { it.parentId == cell.comment?.id || it.comment?.parentId == cell.comment?.id }.orEmpty()
        } else {
            emptyList()
        }

        for (reply in replies) {
            allComments?.remove(reply)
        }

        // Every held comment adapter removes the same cells as the backing list.
        holders.filterIsInstance<PostCommentListHolder>().forEach { holder ->
            holder.commentAdapter?.removeCell(cell)

            for (reply in replies) {
                holder.commentAdapter?.removeCell(reply)
            }
        }
    }

    fun updateCommentTranslation(comment: Comment) {
    }

    fun updateComment(commentId: String?, text: String?) {
    }

}
