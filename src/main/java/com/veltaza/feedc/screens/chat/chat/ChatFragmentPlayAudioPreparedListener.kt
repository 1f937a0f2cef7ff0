/*
 * Once the player is prepared, it starts playback, marks the attachment as playing and installs a
 * CountUpTimer on the fragment. Each tick pushes the current position to the view until playback
 * stops.
 */
package com.veltaza.feedc.screens.chat.chat

import android.media.MediaPlayer
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.utils.ui.CountUpTimer

internal class ChatFragmentPlayAudioPreparedListener(
    private val audioModel: Attachment?,
    private val chatFragment: ChatFragment,
    private val message: Message?
): MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
        audioModel?.isPlaying = true
        // The timer is kept on the fragment so that the tick below can stop and reset it.
        chatFragment.playerTimer = object : CountUpTimer(50) {
            override fun onTick(second: Long) {
                try {
                    // Ticks report only while both the player and the attachment flag say playing.
                    // Once either is false, the flag is cleared and the timer stops and resets
                    // itself.
                    if (mp != null && mp.isPlaying && audioModel != null && audioModel.isPlaying) {
                        chatFragment.notifyAudioPlayingTime(mp.currentPosition.toLong(), message)
                    } else {
                        audioModel?.isPlaying = false
                        chatFragment.playerTimer?.stop()
                        chatFragment.playerTimer?.reset()
                    }
                } catch (e: Throwable) {

                }
            }
        }
        chatFragment.playerTimer?.start()
    }
}
