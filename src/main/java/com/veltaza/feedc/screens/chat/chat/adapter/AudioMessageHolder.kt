/*
 * Shows an audio message row on top of the base message holder. After the base bind, it fills a
 * waveform from the first media attachment, shows play or pause with progress, and handles taps. A
 * tap on a playing attachment asks the listener to stop. Otherwise it animates the icon to pause
 * and asks the listener to play the message. setProgress is public, so playback updates can
 * refresh the icon, waveform progress and remaining time without a full bind.
 */
package com.veltaza.feedc.screens.chat.chat.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.chat.chat.ChatPresenter
import com.veltaza.feedc.screens.chat.listeners.AudioMessageListener
import com.veltaza.feedc.screens.chat.listeners.OnMessageClickListener
import com.veltaza.feedc.utils.DateUtils

import java.util.Random

import rm.com.audiowave.AudioWaveView

class AudioMessageHolder(
  private val context: Context,
  itemView: View,
  presenter: ChatPresenter?,
  private var audioMessageListener: AudioMessageListener?,
  onMessageClickListener: OnMessageClickListener?
) : BaseMessageHolder(context, itemView, presenter, onMessageClickListener) {
    override fun bind(messageReceived: Message?, date: String?, shouldShowState: Boolean, shouldShowAvatar: Boolean, isGroupChat: Boolean) {
        super.bind(messageReceived, date, shouldShowState = shouldShowState, shouldShowAvatar = shouldShowAvatar, isGroupChat = isGroupChat)
        // This uses the inherited message property rather than the messageReceived parameter.
        initAudio(message)
    }

    private fun initAudio(message: Message?) {
        // Only the first attachment is used. A null message or list gives null here, but an empty
        // list makes get(0) throw.
        val attachment = message?.mediaAttachments?.get(0)

        if (attachment?.url != null) {
            // A missing waveform is filled once with 200 random bytes and stored on the
            // attachment, so later binds of the same attachment draw the same shape.
            if (attachment.audioBytes == null) {
                val bytes = ByteArray(200) //random data
                Random().nextBytes(bytes)
                attachment.audioBytes = bytes
            }

            containerView.findViewById<AudioWaveView>(R.id.audiowave)?.setRawData(attachment.audioBytes ?: byteArrayOf())
            containerView.findViewById<AudioWaveView>(R.id.audiowave)?.setExpansionAnimated(false)
        } else {
            containerView.findViewById<AudioWaveView>(R.id.audiowave)?.setExpansionAnimated(true)
        }

        setProgress(attachment)

        if (attachment?.url != null) {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // isPlaying is read when the tap happens, not when the row is bound, so the
                    // tap follows the attachment's current state.
                    if (attachment?.isPlaying == true) {
                        audioMessageListener?.stopAudio()
                    } else {
                        // The icon change takes two 100 ms steps. First the icon shrinks, fades
                        // and turns to -90 degrees. Then it switches to the pause drawable, grows
                        // back while turning to -180 degrees, and its rotation is reset to 0.
                        containerView.findViewById<ImageView>(R.id.ic_play_audio)?.animate()?.rotation(-90f)?.scaleX(0f)?.scaleY(0f)?.alpha(0f)?.setDuration(100)?.withEndAction {
                            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.alpha = 0f
                            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.scaleX = 0f
                            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.scaleY = 0f
                            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.rotation = -90f

                            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.setImageResource(R.drawable.ic_pause)
                            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.animate()?.rotation(-180f)?.scaleX(1f)?.scaleY(1f)?.alpha(1f)?.setDuration(100)?.withEndAction {
                                containerView.findViewById<ImageView>(R.id.ic_play_audio)?.rotation = 0f
                            }?.start()
                        }?.start()

                        audioMessageListener?.playAudio(message)
                    }
                }
            })
        } else {
            // Clearing the listener stops a row without a url from keeping a click handler set by
            // an earlier bind.
            itemView.setOnClickListener(null)
        }
    }

    fun setProgress(audioModel: Attachment?) {
        if (audioModel != null && audioModel.isPlaying) {
            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.setImageResource(R.drawable.ic_pause)
        } else {
            containerView.findViewById<ImageView>(R.id.ic_play_audio)?.setImageResource(R.drawable.ic_play)
        }

        // This is the percent played: 15000 ms of a 60 s clip gives 15000 / 60000 * 100 = 25. With
        // a zero duration, a zero position gives NaN, which is skipped below, and any positive
        // position gives infinity, which is capped to 100.
        val progress = (audioModel?.currentDurationMillis ?: 0) / ((audioModel?.durationSec ?: 0) * 1000f) * 100f
        if (!progress.isNaN()) {
            if (progress <= 100) {
                containerView.findViewById<AudioWaveView>(R.id.audiowave)?.progress = progress
            } else {
                containerView.findViewById<AudioWaveView>(R.id.audiowave)?.progress = 100f
            }
        }

        // The remaining time is passed in milliseconds: a 60 s clip with 15000 ms played passes
        // 45000.
        containerView.findViewById<TextView>(R.id.tv_duration)?.text = DateUtils.getStringDuration(((audioModel?.durationSec ?: 0) * 1000 - (audioModel?.currentDurationMillis ?: 0)))
    }
}
