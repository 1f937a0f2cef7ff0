/*
 * Top-level comment item whose comment list starts with just the given comment.
 */
package com.veltaza.feedc.screens.comments.halper

import com.veltaza.feedc.models.Comment

class CommentItem(comment: Comment) : BaseCommentItem() {

    override val type: Int
        get() = COMMENT

    override val comments: ArrayList<Comment> = arrayListOf(comment)

}
