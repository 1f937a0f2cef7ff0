package com.veltaza.feedc.models

import com.veltaza.feedc.utils.view.ArrowView

/**
 * One row of a comment list: a comment, a reply, or a "show more" row that asks for pageIndex of
 * the top level or, with a parentId, of that comment's replies.
 */
class CommentCell {
    var type: CommentCellType? = null
    var comment: Comment? = null
    var parentId: String? = null
    var pageIndex: Int = 0
    @get:JvmName("arrowState")
    var arrowState: ArrowView.State? = null

    fun getArrowState(): ArrowView.State? = arrowState
}
