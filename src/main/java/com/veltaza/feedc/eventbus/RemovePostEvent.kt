/*
 * Wraps one nullable post ID string that callers may reassign later.
 */
package com.veltaza.feedc.eventbus

public class RemovePostEvent {

    var postID: String?

    constructor(postID: String?) {
        this.postID = postID
    }
}
