package com.veltaza.feedc.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.os.Build
import com.veltaza.feedc.application.App
import android.media.AudioManager as AndroidAudioManager

/**
 * Pauses other apps' audio while the app plays its own media, by holding the transient audio focus,
 * and lets them resume by giving it back.
 */
class AudioManager private constructor(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AndroidAudioManager
    private val focusListener = AndroidAudioManager.OnAudioFocusChangeListener { }
    private val focusRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioFocusRequest.Builder(AndroidAudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setOnAudioFocusChangeListener(focusListener)
                .build()
    } else null

    fun pauseDeviceAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager?.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(focusListener, AndroidAudioManager.STREAM_MUSIC, AndroidAudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    fun playDeviceAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager?.abandonAudioFocusRequest(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(focusListener)
        }
    }

    companion object {
        private var instance: AudioManager? = null

        fun getInstance(context: Context?): AudioManager {
            return instance ?: AudioManager((context ?: App.appContext).applicationContext).also { instance = it }
        }
    }
}
