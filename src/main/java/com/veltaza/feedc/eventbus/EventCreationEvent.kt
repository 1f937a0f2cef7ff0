/*
 * Wraps a single nullable Event, read-only once the constructor sets it.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Event

public class EventCreationEvent {

    val event: Event?

    constructor(event: Event?) {
        this.event = event
    }
}
