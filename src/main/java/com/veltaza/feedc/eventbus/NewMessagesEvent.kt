/*
 * Carries a non-null, reassignable list of Message objects from the constructor.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Message

public class NewMessagesEvent {

    var messages: List<Message>

    constructor(messages: List<Message>) {
        this.messages = messages
    }
}
