/*
 * Show-more item that collects hidden comments; its hidden count is simply how many comments have
 * been added so far.
 */
package com.veltaza.feedc.screens.comments.halper

import com.veltaza.feedc.models.Comment

class CommentShowMoreItem : BaseCommentItem() {

    override val type: Int
        get() = SHOW_MORE

    override val comments: ArrayList<Comment> = arrayListOf()

    fun addComment(comment: Comment) {
        comments.add(comment)
    }

    fun getHiddenItemCount() = comments.size
}
