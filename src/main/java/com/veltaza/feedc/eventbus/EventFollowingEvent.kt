/*
 * Holds one nullable Event reference that cannot be reassigned after construction.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Event

public class EventFollowingEvent {

    val event: Event?

    constructor(event: Event?) {
        this.event = event
    }
}
