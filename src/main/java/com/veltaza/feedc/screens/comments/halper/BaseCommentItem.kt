/*
 * Base for comment list items: a type code from the constants below, plus the comments the item
 * holds.
 */
package com.veltaza.feedc.screens.comments.halper

import com.veltaza.feedc.models.Comment

abstract class BaseCommentItem {

    abstract val type: Int

    abstract val comments: MutableList<Comment>

    companion object {
        const val COMMENT = 1
        const val SUB_COMMENT = 2
        const val SHOW_MORE = 3
    }
}
