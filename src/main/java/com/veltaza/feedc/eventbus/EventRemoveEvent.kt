/*
 * Wraps one nullable, read-only Event given to its only constructor.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Event

public class EventRemoveEvent {

    val event: Event?

    constructor(event: Event?) {
        this.event = event
    }
}
