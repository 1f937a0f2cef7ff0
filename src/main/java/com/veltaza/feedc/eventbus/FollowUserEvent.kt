/*
 * Pairs a nullable user ID with a following flag, and both fields stay mutable.
 */
package com.veltaza.feedc.eventbus

public class FollowUserEvent {

    var userID: Long?
    var isFollowing: Boolean

    constructor(userID: Long?, isFollowing: Boolean) {
        this.userID = userID
        this.isFollowing = isFollowing
    }
}
