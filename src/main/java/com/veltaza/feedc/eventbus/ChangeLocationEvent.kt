/*
 * Wraps one read-only, nullable place ID string set by the constructor.
 */
package com.veltaza.feedc.eventbus

public class ChangeLocationEvent {

    val placeID: String?

    constructor(placeID: String?) {
        this.placeID = placeID
    }
}
