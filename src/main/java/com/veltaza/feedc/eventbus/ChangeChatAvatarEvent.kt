/*
 * Pairs a nullable chat ID with a nullable avatar URL, and both stay mutable.
 */
package com.veltaza.feedc.eventbus

public class ChangeChatAvatarEvent {

    var chatID: Long?
    var avatarURL: String?

    constructor(chatID: Long?, avatarURL: String?) {
        this.chatID = chatID
        this.avatarURL = avatarURL
    }
}
