/*
 * Tests the live-stream features end to end against the test server: finding and playing streams,
 * watching with chat, likes and follows, going live from the phone, publishing the recording and
 * the OBS settings screen. Each test starts fresh and signs up users in turn. The stream is made
 * while one user is signed in, and a later sign-up acts on it, so likes and follows land on
 * someone else's stream. The shared steps goLive, seen, watch, startLive and stop create streams
 * and read the server's copy of them. Every check that depends on the network, the socket or the
 * player polls with TestApp.waitUntil.
 */
package com.veltaza.feedc.live

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.screens.search.holders.SearchStreamVideoHolder
import com.veltaza.feedc.screens.search.livestreams.SearchStreamsActivity
import com.veltaza.feedc.screens.settings.SettingsActivity
import com.veltaza.feedc.screens.settings.obs.ObsStreamActivity
import com.veltaza.feedc.screens.share.SharePopup
import com.veltaza.feedc.search.openTab
import com.veltaza.feedc.testing.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {

    // "Explore lives" lists the live streams, plays the first inline, and likes and follows from its row.
    @Test
    fun exploreListsPlaysLikesAndFollows() {
        TestApp.reset()
        // Stella owns the stream; the bare signUp after goLive makes a second user, who does the
        // watching, liking and following.
        TestApp.signUp(firstName = "Stella")
        val live = goLive("Morning run")
        TestApp.signUp()

        // Without this the row never starts its player, and the "stream played" wait below would
        // time out.
        onWifi()
        val main = openTab(0)
        NavigationManager.getInstance(main).navigateToStreamSearch()
        val search = TestApp.next<SearchStreamsActivity>()
        val list = search.findViewById<RecyclerView>(R.id.video_gallery)!!
        // The holder does not exist until a row is laid out, so the cast on the next line would
        // fail on null before this wait.
        TestApp.waitUntil(what = "the stream listed") { list.childCount > 0 }
        val row = list.findViewHolderForAdapterPosition(0) as SearchStreamVideoHolder
        assertEquals("Morning run", row.titleTextView?.text.toString())
        TestApp.waitUntil(what = "the stream played") { row.playing() != null }
        // playing() reads the holder's private player field by reflection, so this compares the
        // player's media URI with the address the server gave the stream.
        assertEquals(live["stream_url"].asString, row.playing())

        // The like and follow clicks go out on the app's socket, so it must be on the websocket
        // transport before they are made.
        TestApp.awaitAppSocketOnWebsocket()
        row.likeButtonView!!.performClick()
        row.followButton!!.performClick()
        TestApp.waitUntil(30_000, what = "the like and follow on the server") {
            // The server's copy is read through seen; is_liked and is_following come back as 0/1
            // integers, not booleans.
            seen(live).let { it["is_liked"].asInt == 1 && it["user"].asJsonObject["is_following"].asInt == 1 }
        }
        // The button label is checked only after the server agrees, so the text reflects the
        // server's answer.
        assertEquals("Following", row.followTextView?.text.toString())
        row.shareButtonView!!.performClick()
        // The share sheet is a fragment on the search activity, not a new activity, so it is found
        // in its fragment manager.
        TestApp.waitUntil(what = "the share sheet") { search.supportFragmentManager.fragments.any { it is SharePopup } }
    }

    // A stream opened from the list plays its HLS address, shows its viewers, sends chat and a like over the
    // socket, and is marked ended and continued as the streamer drops out and comes back.
    @Test
    fun watchPlaysChatsLikesAndFollowsTheStreamsEndAndContinue() {
        TestApp.reset()
        TestApp.signUp(firstName = "Stella")
        val live = goLive("Evening talk")
        // onSocket reads the stored user id and token, so it must run while Stella is still signed
        // in, before the next signUp replaces them.
        val streamer = onSocket()
        TestApp.signUp()

        val page = watch(live["id"].asLong)
        val view = page.requireView()
        TestApp.waitUntil(what = "the stream played") { page.playing() == live["stream_url"].asString }
        // The "1 " prefix means one viewer, the watching user.
        TestApp.waitUntil(30_000, what = "the viewer counted") { view.findViewById<TextView>(R.id.views_text)!!.text.startsWith("1 ") }

        view.findViewById<EditText>(R.id.stream_comment)!!.setText("Hello Stella")
        view.findViewById<View>(R.id.send)!!.performClick()
        view.findViewById<View>(R.id.like_button)!!.performClick()
        view.findViewById<View>(R.id.follow_button)!!.performClick()
        TestApp.waitUntil(what = "the chat, like and follow on the server") {
            seen(live).let { it["comments_count"].asInt == 1 && it["is_liked"].asInt == 1 && it["user"].asJsonObject["is_following"].asInt == 1 }
        }
        // settle lets the chat list bind the sent message before its item count is read: one
        // message, the comment just sent.
        TestApp.settle()
        assertEquals(1, view.findViewById<RecyclerView>(R.id.stream_messages)!!.adapter!!.itemCount)

        // Dropping Stella's socket is what the page must read as the streamer leaving.
        streamer.disconnect()
        TestApp.waitUntil(what = "the stream marked ended") { page.presenter!!.isStreamEnd }
        // A segment arriving at the stream's ingest key is what must flip the page back to not
        // ended.
        ingest(live)
        TestApp.waitUntil(what = "the stream marked continued") { !page.presenter!!.isStreamEnd }
    }

    // The phone goes live (the server makes the stream, the camera publishes to the address it gives), chats
    // with a viewer, shows the viewers and stops, which ends the stream on the server.
    @Test
    fun goLiveFromThePhoneChatsAndStops() {
        TestApp.reset()
        TestApp.signUp(firstName = "Vera")
        // Vera's socket is opened while she is signed in, for the same reason as in the watch
        // test; Stella then signs up and streams.
        val viewer = onSocket()
        TestApp.signUp(firstName = "Stella")

        val record = startLive("Live from the phone")
        // The stream id comes from the record screen's presenter, then seen fetches the server's
        // copy for the title and address checks.
        val live = seen(record.presenter!!.stream!!.id!!)
        assertEquals("Live from the phone", live["title"].asString)
        // Finding seg1.ts in the playlist at stream_url shows that the camera's output reached the
        // server.
        TestApp.waitUntil(what = "the published segments listed") { "seg1.ts" in get(live["stream_url"].asString) }

        val say = JSONObject().put("stream_id", live["id"].asLong)
        // stream_connect is sent before the message so the viewer is counted; put changes say in
        // place, so the message payload carries stream_id plus message and temp_id.
        viewer.emit("stream_connect", say.toString())
        viewer.emit("stream_message", say.put("message", "Hi Stella").put("temp_id", "t1").toString())
        val view = record.requireView()
        TestApp.waitUntil(30_000, what = "the viewer and message shown") {
            view.findViewById<TextView>(R.id.views_text)!!.text.startsWith("1 ") &&
                view.findViewById<RecyclerView>(R.id.stream_messages)!!.adapter!!.itemCount == 1
        }
        view.findViewById<EditText>(R.id.stream_comment)!!.setText("Thanks Vera")
        view.findViewById<View>(R.id.send)!!.performClick()
        // A count of 2 is Vera's message plus this reply.
        TestApp.waitUntil(what = "the answer on the server") { seen(live)["comments_count"].asInt == 2 }

        stop(record)
        // Both sides must agree: the server marks the stream ended and the record screen is no
        // longer streaming.
        TestApp.waitUntil(what = "the stream ended") { seen(live)["is_ended"].asInt == 1 && !record.isStreaming() }
        viewer.disconnect()
    }

    // After Stop the recording is previewed and Publish posts it as a video of the user, titled as the stream.
    @Test
    fun publishTheFinishedStreamAsAPost() {
        TestApp.reset()
        val me = TestApp.signUp()
        val record = startLive("Sunset")
        val id = record.presenter!!.stream!!.id!!
        stop(record)
        // After stopping, the same screen plays the recording from the server's
        // hls/<id>/index.m3u8 playlist.
        TestApp.waitUntil(what = "the recording previewed") { record.playing() == TestApp.url + "hls/$id/index.m3u8" }

        TestApp.tap("Publish")
        var posts = JsonArray()
        // posts is reassigned inside the poll so the last fetched feed is kept for the checks that
        // follow.
        TestApp.waitUntil(what = "the post") {
            posts = JsonUtils.GSON.toJsonTree(FeedRepository.getUserFeed(me.id, true).blockingGet()).asJsonArray
            posts.size() == 1
        }
        val post = posts[0].asJsonObject
        assertEquals("Sunset", post["title"].asString)
        // The post links to index.mp4 under the same stream id, while the preview plays
        // index.m3u8.
        assertEquals(TestApp.url + "hls/$id/index.mp4", post["links"].asJsonArray[0].asJsonObject["url"].asString)
    }

    // Settings → "OBS stream" shows the RTMP server and key the server made (copied on a tap) and saves the title.
    @Test
    fun obsStreamShowsUrlAndKeyAndSavesTheTitle() {
        TestApp.reset()
        TestApp.signUp()
        NavigationManager.getInstance(openTab(0)).navigateToSettings()
        TestApp.next<SettingsActivity>().findViewById<View>(R.id.obs_button)!!.performClick()
        val obs = TestApp.next<ObsStreamActivity>()
        val key = obs.findViewById<TextView>(R.id.stream_key)!!
        TestApp.waitUntil(what = "the key") { key.text.isNotEmpty() }
        // The RTMP address is built from the test server's port, so it changes with each run.
        assertEquals("rtmp://127.0.0.1:${TestApp.server.port()}/live", obs.findViewById<TextView>(R.id.stream_url)!!.text.toString())
        key.performClick()
        // Tapping the key must put exactly its shown text on the clipboard.
        assertEquals(key.text.toString(), (TestApp.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        obs.findViewById<EditText>(R.id.stream_title)!!.setText("Studio night")
        obs.findViewById<View>(R.id.save)!!.performClick()
        // The saved title is checked on the server, using the stream id the OBS screen's presenter
        // holds.
        TestApp.waitUntil(what = "the title saved") { seen(obs.presenter!!.streamID!!)["title"].asString == "Studio night" }
        // The toast is compared with the app's own string rather than a literal.
        TestApp.waitUntil(what = "the confirmation") { ShadowToast.getTextOfLatestToast() == K.string.obsStreamUpdated() }
    }
}
