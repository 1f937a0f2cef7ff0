/*
 * Plain enum of thirteen feed cell kinds, with no attached values.
 */
package com.veltaza.feedc.models.enums

enum class FeedCellType {
    POST,
    FOOTER,
    EMPTY,
    STREAM_WIDGET,
    POLL_WIDGET,
    POSTING_WIDGET,
    HASHTAG_GROUP,
    POST_DETAILS,
    COMMENTS,
    COMMENT_WIDGET,
    LABEL,
    WEATHER,
    SHIMMER
}
