/*
 * Keeps a comment thread as a flat, ordered list of display rows. Each row is a top-level comment,
 * a visible reply, or one show-more row that holds the hidden replies of one parent. addItem and
 * addItems place each new comment into that list. remove, expand and the count and check helpers
 * keep the list consistent and report the positions that changed. Replies can only be placed once
 * their parent's row is already in the list, so parents must be added before their replies.
 */
package com.veltaza.feedc.screens.comments.halper

import android.animation.ValueAnimator
import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.models.Comment

// item types: 1 - comment, 2 - sub comment, 3 - show more
class CommentSubItemManager {

    companion object {
        /**
         * Two is also the number of visible replies performAddItem shows before it opens a
         * show-more row for a parent.
         */
        const val DEFAULT_DISPLAYED_SUB_ITEMS = 2
    }

    /**
     * Every accepted comment, in the order it was added, whether it is visible or hidden. It is
     * used for duplicate checks and is pruned by remove.
     */
    val comments: ArrayList<Comment> = ArrayList()

    /**
     * Display rows in screen order, read through getItemCount and getItem.
     */
    private val items = ArrayList<BaseCommentItem>()

    /**
     * A comment with a null id never counts as a duplicate, so it can be added again and again.
     */
    private fun commentAlreadyExist(comment: Comment): Boolean {
        return comments.find { it.id != null && it.id == comment.id } != null
    }

    /**
     * Replies are grouped by the parentId of the first comment in each row. The result is the row
     * index that was inserted or changed, or -1 if the parent row was not found.
     */
    private fun performAddItem(comment: Comment): Int {
        comments.add(comment)
        if (comment.parentId != null) {
            val locateSubItem = items.filter {
                (it.type == BaseCommentItem.SUB_COMMENT || it.type == BaseCommentItem.SHOW_MORE) &&
                        it.comments[0].parentId == comment.parentId
            }.toList()
            // The first reply goes right after its parent's row. If the parent is absent, control
            // falls through and the method returns -1.
            if (locateSubItem.isEmpty()) {
                val indexOfParent = items.indexOfFirst {
                    it.type == BaseCommentItem.COMMENT &&
                            it.comments[0].id == comment.parentId
                }
                if (indexOfParent != -1) {
                    val index = indexOfParent + 1
                    items.add(index, CommentSubItem(comment))
                    return index
                }
            } else if (locateSubItem.size == 2) {
                val index = items.lastIndexOf(locateSubItem[locateSubItem.size - 1]) + 1
                val additionalItem = CommentShowMoreItem()
                additionalItem.addComment(comment)
                items.add(index, additionalItem)
                return index
            } else if (locateSubItem.size == 3) {
                val index = items.lastIndexOf(locateSubItem[locateSubItem.size - 1])
                if (index != -1) {
                    val item = items[index]
                    if (item.type != BaseCommentItem.SHOW_MORE) {
                        val addIndex = (items.indices.findLast {
                            val item = items[it]
                            item.type == BaseCommentItem.SUB_COMMENT && item.comments[0].parentId == comment.parentId
                        } ?: -1) + 1
                        items.add(addIndex, CommentSubItem(comment))
                        return addIndex
                    } else {
                        item.comments.add(comment)
                        return index
                    }
                }
            } else {
                var found = false
                var foundIndex = -1
                for ((index, item) in items.withIndex()) {
                    if (item.comments[0].parentId == comment.parentId) {
                        found = true
                        foundIndex = index + 1
                    } else if (found) {
                        break
                    }
                }
                if (foundIndex != -1) {
                    items.add(foundIndex, CommentSubItem(comment))
                    return foundIndex
                }
            }
        } else {
            items.add(CommentItem(comment))
            return items.size - 1
        }
        return -1
    }

    /**
     * @return Insertion index of element or -1 if the element already exists or can't be placed
     */
    fun addItem(comment: Comment): Int {
        return if (!commentAlreadyExist(comment)) {
            performAddItem(comment)
        } else -1
    }

    /**
     * @return position, count, state
     */
    fun remove(comment: Comment?): Triple<Int, Int, Int> {
        // Removes the comment and its direct replies. When comment is null, comments whose id is
        // null are removed.
        comments.removeAll { it.id == (comment)?.id || (comment?.id != null && it.parentId == comment.id) }
        val modifiedItemId = comment?.id

        // from is the first removed row. countPosition and hideShowMoreIndex track where a reply
        // was promoted out of show-more. State 1 means show-more kept its remaining comments, and
        // 2 means show-more was emptied and replaced.
        var index = 0
        var from = -1
        var countPosition = -1
        var hideShowMoreIndex = 0

        while (index < items.size) {
            val item = items[index]

            // remove the main comment item
            if (item.type == BaseCommentItem.COMMENT && item.comments[0].id == modifiedItemId) {
                items.removeAt(index)
                if (from == -1) {
                    from = index
                    countPosition = from
                }
                // Continues without incrementing, because the next row has moved into the freed
                // index.
                continue
            } else if (item.type == BaseCommentItem.SUB_COMMENT &&
                (item.comments[0].id == modifiedItemId || item.comments[0].parentId == modifiedItemId)
            ) {
                // remove sub comment item

                items.removeAt(index)
                if (from == -1) {
                    from = index
                } else {
                    countPosition++
                }

                // After removing a visible reply, the row at index or at index+1 may be the
                // parent's show-more row. Its first hidden comment is then promoted into a visible
                // row. Example: rows [C(a), S(b), S(c), M(d,e)]; removing b leaves [C, S(c), M]
                // and from=1. Here nextIsMore is true, so countPosition becomes 1, then 3. S(d) is
                // inserted at 2 with state 1, and the method returns (1,3,1).
                val nextIsMore = index + 1 < items.size &&
                        items[index + 1].type == BaseCommentItem.SHOW_MORE

                val currentIsMore = index < items.size &&
                        items[index].type == BaseCommentItem.SHOW_MORE

                if (nextIsMore || currentIsMore) {
                    if (countPosition == -1) countPosition = index

                    val moreItemIndex = when {
                        currentIsMore -> index
                        nextIsMore -> index + 1
                        else -> index
                    }

                    val moreItem = items[moreItemIndex] as CommentShowMoreItem

                    if (moreItem.comments.isNotEmpty()) {
                        if (moreItem.comments.size == 1) {
                            val sub = moreItem.comments.removeAt(0)
                            items.add(moreItemIndex, CommentSubItem(sub))
                            hideShowMoreIndex = 2
                            countPosition += if (currentIsMore) 1 else 2
                            // The promoted comment was the last one hidden, so the emptied
                            // show-more row, now shifted to moreItemIndex+1, is dropped.
                            items.removeAt(moreItemIndex + 1)
                        } else {
                            val sub = moreItem.comments.removeAt(0)
                            items.add(moreItemIndex, CommentSubItem(sub))
                            hideShowMoreIndex = 1
                            countPosition += if (currentIsMore) 1 else 2
                        }
                    }
                }
                continue
            } else if (item.type == BaseCommentItem.SHOW_MORE &&
                item.comments.any { it.id == modifiedItemId || it.parentId == modifiedItemId }
            ) {
                item.comments.removeAll { it.id == modifiedItemId || it.parentId == modifiedItemId }
                if (item.comments.isEmpty()) {
                    items.removeAt(index)
                    if (from == -1) {
                        from = index
                    } else {
                        countPosition++
                    }
                    continue
                }
            }
            index++
        }
        return Triple(from, countPosition, hideShowMoreIndex)
    }

    fun addItems(items: Collection<Comment>) {
        // Order matters, because a reply whose parent row has not been added yet gets no row.
        items.forEach { addItem(it) }
    }

    fun clear() {
        items.clear()
        comments.clear()
    }

    fun getItemCount(): Int {
        return items.size
    }

    fun getItem(position: Int): BaseCommentItem {
        return items[position]
    }

    /**
     * Returns the first matching row. For a top-level comment this is its own row. A visible reply
     * matches by equality with the comment, while a hidden one matches by id inside the show-more
     * row.
     */
    fun getItemPosition(comment: Comment): Int {
        val commentId = comment.id
        for (index in items.indices) {
            val item = items[index]
            if ((item.type == BaseCommentItem.COMMENT && item.comments[0].id == commentId) ||
                (item.type == BaseCommentItem.SUB_COMMENT && (item.comments[0] == comment || item.comments[0].parentId == commentId)) ||
                (item.type == BaseCommentItem.SHOW_MORE && item.comments.find { it.id == commentId } != null)
            ) {
                return index
            }
        }
        return -1
    }

    /**
     * @param parentId - unique id of root comment
     * @return index of the expanded item and index of the last inserted sub item
     */
    fun expand(parentId: String): Pair<Int, Int> {
        var expandIndex = -1
        var countSubItems = -1
        items.forEachIndexed { index, baseCommentItem ->
            if (baseCommentItem.type == BaseCommentItem.SHOW_MORE &&
                baseCommentItem.comments[0].parentId == parentId
            ) {
                countSubItems = index + baseCommentItem.comments.size - 1
                expandIndex = index
            }
        }
        if (expandIndex != -1) {
            val removedItem = items[expandIndex]
            items.removeAt(expandIndex)
            val subCommentItems = removedItem
                .comments
                .map { CommentSubItem(it) }
            items.addAll(expandIndex, subCommentItems)
        }
        return Pair(expandIndex, countSubItems)
    }

    /**
     * Checks whether the reply is the last non-show-more row under its parent, which holds only
     * while no show-more row follows it.
     */
    fun checkLastItem(item: CommentSubItem): Boolean {
        val commentId = item.comments[0].id
        val parentCommentId = item.comments[0].parentId
        val subCommentsItems = items.filter {
            it.comments[0].parentId == parentCommentId &&
                    it.type != BaseCommentItem.SHOW_MORE
        }
        val index = subCommentsItems.indexOfFirst { it.comments[0].id == commentId }
        return index != -1 && index == subCommentsItems.size - 1
    }

    /**
     * A top-level comment with a null id is treated as having no replies.
     */
    fun checkHasSubItems(item: CommentItem): Boolean {
        return items.asSequence().filter {
            item.comments[0].id != null && it.comments[0].parentId == item.comments[0].id
        }.toList().count() > 0
    }

    /**
     * Animates the view's height from its current value by changeHeight pixels, with the duration
     * taken from resources. Nothing happens if either argument is null.
     */
    fun expandArrow(arrowIv: View?, changeHeight: Int?) {
        if (changeHeight == null) return
        arrowIv?.let {
            val anim = ValueAnimator.ofInt(
                it.height,
                it.height + changeHeight
            )
            anim.duration = it.resources.getInteger(R.integer.expand_view_time).toLong()
            anim.addUpdateListener { valueAnimator: ValueAnimator ->
                val `val` = valueAnimator.animatedValue as Int
                it.setHeightPX(`val`)
            }
            anim.start()
        }
    }

    /**
     * Counts only visible reply rows. Hidden replies are reported separately by countMoreItems.
     */
    fun countSubItems(parentId: String): Int {
        return items.count {
            it.type == BaseCommentItem.SUB_COMMENT &&
                    it.comments[0].parentId == parentId
        }
    }

    /**
     * Returns the number of replies held in the parent's show-more row, or 0 when the parent has
     * no such row.
     */
    fun countMoreItems(parentId: String): Int {
        return items.find {
            it.type == BaseCommentItem.SHOW_MORE &&
                    it.comments[0].parentId == parentId
        }?.comments?.size ?: 0
    }
}
