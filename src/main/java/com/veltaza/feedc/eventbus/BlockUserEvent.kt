/*
 * Holds a nullable user ID and a blocked flag, both read-only after construction.
 */
package com.veltaza.feedc.eventbus

public class BlockUserEvent {

    public val userID: Long?
    public val isBlocked: Boolean

    constructor(userID: Long?, isBlocked: Boolean) {
        this.userID = userID
        this.isBlocked = isBlocked
    }
}
