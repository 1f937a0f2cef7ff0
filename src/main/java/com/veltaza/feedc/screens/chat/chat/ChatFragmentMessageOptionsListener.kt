/*
 * Handles a pick from a message options list. It matches the chosen label against the edit, unsend
 * and copy strings from K, then routes the action to the fragment or its presenter.
 */
package com.veltaza.feedc.screens.chat.chat

import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.Message

internal class ChatFragmentMessageOptionsListener(
    private val arrayOf: Array<String>,
    private val chatFragment: ChatFragment,
    private val message: Message?
): (Int) -> Unit {
    override fun invoke(index: Int) {
        // The label, not the position, selects the action, so index must be within arrayOf but
        // label order is free.
        when(arrayOf[index]) {
            K.string.edit() -> {
                // Editing goes ahead only when the message has an id.
                if (message?.id != null) {
                    chatFragment.editMessage(message)
                }
            }
            K.string.unsend() -> {
                // A message with an id is removed through the presenter. One without an id is
                // deleted from the database when non-null, and then dropped from the list.
                when {
                    message?.id != null -> chatFragment.presenter?.removeMessage(message)
                    else -> {
                        if (message != null) {
                            chatFragment.presenter?.removeMessageFromDatabase(message)
                        }
                        chatFragment.presenter?.removeMessageFromList(message)
                    }
                }
            }
            K.string.copy() -> {
                chatFragment.presenter?.copyMessage(message)
            }
            else -> {}
        }
    }
}
