/*
 * Reply item of SUB_COMMENT type, holding a list that starts with one comment.
 */
package com.veltaza.feedc.screens.comments.halper

import com.veltaza.feedc.models.Comment

class CommentSubItem(comment: Comment) : BaseCommentItem() {

    override val type: Int
        get() = SUB_COMMENT

    override val comments: ArrayList<Comment> = arrayListOf(comment)

}
