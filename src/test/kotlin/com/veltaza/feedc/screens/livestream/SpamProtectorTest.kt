package com.veltaza.feedc.screens.livestream

import android.os.Looper
import com.veltaza.feedc.screens.livestream.halper.SpamProtector
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The live chat's send rule (J67, J68): one message per 3 s, no repeats, at most two short ones in a row.
@RunWith(RobolectricTestRunner::class)
class SpamProtectorTest {
    private val protector = SpamProtector()

    private fun after(ms: Long, text: String): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        return protector.canSandMessage(text)
    }

    @Test
    fun refusesTooFastAndRepeatedMessages() {
        assertTrue(protector.canSandMessage("hello there my friend"))
        assertFalse(after(1000, "something else to say now"))
        assertFalse(after(3100, "hello there my friend"))
        assertTrue(after(3100, "a different long message here"))
    }

    @Test
    fun aThirdShortMessageWaitsForTheTimer() {
        assertTrue(after(0, "hi"))
        assertTrue(after(3100, "yo"))
        assertFalse(after(3100, "hey"))
        assertTrue(after(15100, "hey again"))
    }
}
