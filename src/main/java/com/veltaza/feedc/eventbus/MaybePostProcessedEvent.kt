/*
 * Carries a single nullable, mutable post ID string set by the constructor.
 */
package com.veltaza.feedc.eventbus

public class MaybePostProcessedEvent {

    var postID: String?

    constructor(postID: String?) {
        this.postID = postID
    }
}
