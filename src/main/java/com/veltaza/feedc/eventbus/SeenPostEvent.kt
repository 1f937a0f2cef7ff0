/*
 * Holds a single read-only, nullable post ID set by the constructor.
 */
package com.veltaza.feedc.eventbus

public class SeenPostEvent {

    val postID: String?

    constructor(postID: String?) {
        this.postID = postID
    }
}
