/*
 * Pairs a nullable post ID with a non-null saved flag, and both are mutable.
 */
package com.veltaza.feedc.eventbus

public class SavePostEvent {

    var postID: String?
    var isSaved: Boolean

    constructor(postID: String?, isSaved: Boolean) {
        this.postID = postID
        this.isSaved = isSaved
    }
}
