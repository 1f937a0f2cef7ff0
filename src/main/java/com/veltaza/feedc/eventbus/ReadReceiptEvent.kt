/*
 * Pairs a nullable chat ID with a nullable message ID, both mutable Longs.
 */
package com.veltaza.feedc.eventbus

public class ReadReceiptEvent {

    var chatID: Long?
    var messageID: Long?

    constructor(chatID: Long?, messageID: Long?) {
        this.chatID = chatID
        this.messageID = messageID
    }
}
