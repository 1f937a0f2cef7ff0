/*
 * Pairs a nullable Comment with a nullable post ID string, and both are read-only.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Comment

public class NewCommentEvent {

    val comment: Comment?
    val postID: String?

    constructor(comment: Comment?, postID: String?) {
        this.comment = comment
        this.postID = postID
    }
}
