/*
 * Holds a nullable Event fixed at construction, so callers must handle null.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Event

public class EventUpdateEvent {

    val event: Event?

    constructor(event: Event?) {
        this.event = event
    }
}
