/*
 * Tests two rules of the watch screen: the chat's rate limit and the status shown when the server
 * will not serve a stream. Both open the stream through watch, which adds a bare Stream with that
 * id when the country list lacks it, so even an id the server does not know gets opened.
 */
package com.veltaza.feedc.live

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {

    // The chat's anti-spam: a second message within 3 s is dropped (not shown, not sent), and the field is cleared.
    @Test
    fun chatDropsAMessageSentTooSoon() {
        TestApp.reset()
        TestApp.signUp(firstName = "Stella")
        val live = goLive("Quiet hour")
        TestApp.signUp()

        val view = watch(live["id"].asLong).requireView()
        // The chat is sent only after the server counts the viewer, so the test sees the rate
        // limit at work rather than a join still under way.
        TestApp.waitUntil(what = "the stream joined on the server") { seen(live)["views_count"].asInt == 1 }
        val comment = view.findViewById<EditText>(R.id.stream_comment)!!
        listOf("Hello there, how are you", "And a second thought right away").forEach {
            comment.setText(it)
            view.findViewById<View>(R.id.send)!!.performClick()
        }
        // It waits for the first message and then settles, so a late second message would still
        // show up in the counts below.
        TestApp.waitUntil(what = "the first message on the server") { seen(live)["comments_count"].asInt == 1 }
        TestApp.settle()
        assertEquals(1, seen(live)["comments_count"].asInt)
        assertEquals(1, view.findViewById<RecyclerView>(R.id.stream_messages)!!.adapter!!.itemCount)
        assertEquals("", comment.text.toString())
    }

    // A stream the server no longer serves shows the server's reason where the video would play.
    @Test
    fun aStreamNotServedShowsTheServersReason() {
        TestApp.reset()
        TestApp.signUp()

        // This id is not in the listed streams, so watch opens it as a bare placeholder and the
        // server's refusal decides what is shown.
        val view = watch(404_404).requireView()
        TestApp.waitUntil(what = "the reason") {
            view.findViewById<TextView>(R.id.status_text)!!.text.toString() == "This live stream is not available"
        }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.status_view)!!.visibility)
    }
}
