/*
 * Wraps one nullable PostModel, fixed once the constructor assigns it.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.PostModel

public class StoryViewedEvent {

    val post: PostModel?

    constructor(post: PostModel?) {
        this.post = post
    }
}
