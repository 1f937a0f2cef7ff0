/*
 * Carries a non-null, mutable list of Message objects set at construction.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Message

public class RemoveMessagesEvent {

    var messages: List<Message>

    constructor(messages: List<Message>) {
        this.messages = messages
    }
}
