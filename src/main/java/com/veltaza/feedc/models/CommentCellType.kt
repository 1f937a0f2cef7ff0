/*
 * The four kinds of CommentCell row, two of them "show more" rows.
 */
package com.veltaza.feedc.models

enum class CommentCellType {
    COMMENT,
    REPLY,
    MORE_COMMENTS,
    MORE_REPLIES
}
