/*
 * Carries one non-null, mutable message string supplied at construction.
 */
package com.veltaza.feedc.eventbus

public class ErrorChatEvent {

    var message: String

    constructor(message: String) {
        this.message = message
    }
}
