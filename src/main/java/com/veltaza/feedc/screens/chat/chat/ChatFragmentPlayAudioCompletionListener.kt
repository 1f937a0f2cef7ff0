/*
 * When playback ends, it reports the full clip length as the playing time, stops the fragment's
 * player and sends an analytics event.
 */
package com.veltaza.feedc.screens.chat.chat

import android.media.MediaPlayer
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.network.AnalyticsManager

internal class ChatFragmentPlayAudioCompletionListener(
    private val audioModel: Attachment?,
    private val chatFragment: ChatFragment,
    private val message: Message?
): MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        // durationSec is in seconds, so 12 becomes 12000 ms; a null duration reports 0.
        chatFragment.notifyAudioPlayingTime((audioModel?.durationSec ?: 0L) * 1000L, message)
        chatFragment.stopPlayer()

        // context!! throws if the fragment has no context when playback ends.
        AnalyticsManager.getInstance(chatFragment.context!!)?.sendGeneralEvent(
            "Listened a voice message", "Chat", null)
    }
}
