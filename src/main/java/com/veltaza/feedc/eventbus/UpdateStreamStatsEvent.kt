/*
 * Carries a nullable Stream reference that stays reassignable after construction.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Stream

public class UpdateStreamStatsEvent {

    var stream: Stream?

    constructor(stream: Stream?) {
        this.stream = stream
    }
}
