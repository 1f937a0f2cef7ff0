/*
 * Throttles outgoing chat messages and returns true only when one may be sent. A message is
 * refused within 3000 ms of the last time check that passed, and also when it repeats the last
 * accepted text. A message of three words or fewer counts as short; a third short message in a row
 * is refused, while a longer message resets that count. Each refusal starts a 15-second Handler
 * timer whose clearAction forgets the last text and the short count, and each accepted message
 * cancels that timer.
 */
package com.veltaza.feedc.screens.livestream.halper

import android.os.Handler

class SpamProtector {
    companion object {
        private const val SEND_DURATION = 3000L
        private const val EQUALS_TEXT_DURATION = 15000L
        private const val MAX_WORD_IN_SHORT_TEXT_COUNT = 3 // inclusive
        private const val MAX_SHORT_MESSAGE_COUNT = 2 // inclusive
    }

    /**
     * Long.MIN_VALUE means no check has passed yet, so the first call always passes; testing for
     * it also avoids the overflow of currentTime minus MIN_VALUE.
     */
    private var timestamp = Long.MIN_VALUE
    private var lastText: String? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * clearAction runs on that thread.
     */
    private val handler = Handler()
    private var isTimerRunning = false
    private fun startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true
            handler.postDelayed(clearAction, EQUALS_TEXT_DURATION)
        }
    }

    private fun stopTimer() {
        isTimerRunning = false
        handler.removeCallbacks(clearAction)
    }

    private var shortTextCount = 0

    private val clearAction = Runnable {
        lastText = null
        isTimerRunning = false
        shortTextCount = 0
    }

    private fun isShortMessage(text: String): Boolean {
        // A leading space yields an empty first element, so " hi" counts as two words.
        val wordCount = text.split("(\\s|\\n)+".toRegex()).size
        if (wordCount <= MAX_WORD_IN_SHORT_TEXT_COUNT) {
            return true
        }
        return false
    }

    /* ONLY TRUE ALLOW SEND */
    private fun timeAllowed(): Boolean {
        val currentTime = System.currentTimeMillis()
        // The window is inclusive: with timestamp 1000, a call at 4000 is refused and one at 4001
        // passes. The stamp is taken even when the text checks below then refuse the message.
        return if (timestamp != Long.MIN_VALUE && currentTime - timestamp <= SEND_DURATION) {
            false
        } else {
            timestamp = currentTime
            true
        }
    }

    fun canSandMessage(text: String): Boolean {
        if (timeAllowed()) {
            if(lastText == text) {
                startTimer()
            } else {
                if (isShortMessage(text)) {
                    // With "hi" then "ok" accepted, shortTextCount is 2, so a third short text is
                    // refused until a long message or clearAction resets it.
                    if(shortTextCount >=2){
                        startTimer()
                    } else {
                        stopTimer()
                        lastText = text
                        shortTextCount++
                        return true
                    }
                } else {
                    stopTimer()
                    lastText = text
                    shortTextCount = 0
                    return true
                }
            }
        }
        return false
    }
}
