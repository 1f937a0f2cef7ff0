/*
 * Callbacks for the two answers to a chat invite: accept or block.
 */
package com.veltaza.feedc.screens.chat.listeners

interface OnChatInviteClickListener {

    fun acceptChat()

    fun blockChat()
}
