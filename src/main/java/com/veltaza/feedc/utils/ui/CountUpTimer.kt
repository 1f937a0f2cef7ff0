/*
 * Repeatedly reports the milliseconds elapsed since start through onTick, rescheduling itself on a
 * Handler every interval until stopped.
 */
package com.veltaza.feedc.utils.ui

import android.os.Handler
import android.os.Message
import android.os.SystemClock

abstract class CountUpTimer(private val interval: Long) {
    private var base: Long = 0

    /**
     * Each tick reads base under the timer's lock, so reset cannot move it mid-tick; the next
     * message is queued only after onTick returns.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            synchronized(this@CountUpTimer) {
                val elapsedTime = SystemClock.elapsedRealtime() - base
                onTick(elapsedTime)
                sendMessageDelayed(obtainMessage(MSG), interval)
            }
        }
    }

    abstract fun onTick(elapsedTime: Long)

    fun start() {
        base = SystemClock.elapsedRealtime()
        handler.sendMessage(handler.obtainMessage(MSG))
    }

    fun stop() {
        handler.removeMessages(MSG)
    }

    fun reset() {
        synchronized(this@CountUpTimer) {
            base = SystemClock.elapsedRealtime()
        }
    }

    companion object {
        private const val MSG = 1
    }
}
