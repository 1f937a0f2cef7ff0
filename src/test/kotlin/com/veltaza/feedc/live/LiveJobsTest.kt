package com.veltaza.feedc.live

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.screens.share.SharePopup
import com.veltaza.feedc.screens.search.holders.SearchStreamVideoHolder
import com.veltaza.feedc.screens.search.livestreams.SearchStreamsActivity
import com.veltaza.feedc.search.openTab
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {

    // J51: "Explore lives" lists the live streams, plays the first inline, and likes and follows from its row.
    @Test
    fun exploreListsPlaysLikesAndFollows() {
        TestApp.reset()
        TestApp.signUp(firstName = "Stella")
        val live = goLive("Morning run")
        TestApp.signUp()

        onWifi()
        val main = openTab(0)
        NavigationManager.getInstance(main).navigateToStreamSearch()
        val search = TestApp.next<SearchStreamsActivity>()
        val list = search.findViewById<RecyclerView>(R.id.video_gallery)!!
        TestApp.waitUntil(what = "the stream listed") { list.childCount > 0 }
        val row = list.findViewHolderForAdapterPosition(0) as SearchStreamVideoHolder
        assertEquals("Morning run", row.titleTextView?.text.toString())
        TestApp.waitUntil(what = "the stream played") { row.playing() != null }
        assertEquals(live["stream_url"].asString, row.playing())

        row.likeButtonView!!.performClick()
        row.followButton!!.performClick()
        TestApp.waitUntil(what = "the like and follow on the server") {
            seen(live).let { it["is_liked"].asInt == 1 && it["user"].asJsonObject["is_following"].asInt == 1 }
        }
        assertEquals("Following", row.followTextView?.text.toString())
        row.shareButtonView!!.performClick()
        TestApp.waitUntil(what = "the share sheet") { search.supportFragmentManager.fragments.any { it is SharePopup } }
    }
}
