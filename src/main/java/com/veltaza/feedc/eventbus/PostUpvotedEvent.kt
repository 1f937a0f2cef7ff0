/*
 * Holds a post ID, an upvoted flag and an upvote count, all read-only.
 */
package com.veltaza.feedc.eventbus

public class PostUpvotedEvent {

    val postID: String?
    val isUpvoted: Boolean
    /**
     * Nullable, so a missing count stays distinct from a count of zero.
     */
    val upvoteCount: Int?

    constructor(postID: String?, isUpvoted: Boolean, upvoteCount: Int?) {
        this.postID = postID
        this.isUpvoted = isUpvoted
        this.upvoteCount = upvoteCount
    }
}
