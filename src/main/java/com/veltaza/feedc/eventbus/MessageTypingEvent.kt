/*
 * Holds nullable chat and user IDs plus a non-null typing flag, all mutable after construction.
 */
package com.veltaza.feedc.eventbus

public class MessageTypingEvent {

    var chatID: Long?
    var userID: Long?
    var isTyping: Boolean

    constructor(chatID: Long?, userID: Long?, isTyping: Boolean) {
        this.chatID = chatID
        this.userID = userID
        this.isTyping = isTyping
    }
}
