/*
 * Carries a non-null, reassignable list of Message objects given to the constructor.
 */
package com.veltaza.feedc.eventbus

import com.veltaza.feedc.models.Message

public class EditMessagesEvent {

    var editedMessages: List<Message>

    constructor(editedMessages: List<Message>) {
        this.editedMessages = editedMessages
    }
}
