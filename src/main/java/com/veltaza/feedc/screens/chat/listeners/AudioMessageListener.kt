/*
 * Callbacks to start audio playback for a message and to stop it.
 */
package com.veltaza.feedc.screens.chat.listeners

import com.veltaza.feedc.models.Message

interface AudioMessageListener {

    fun playAudio(message: Message?)

    fun stopAudio()
}
