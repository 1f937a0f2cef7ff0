package com.veltaza.feedc.feed

import com.veltaza.feedc.feed.FeedScreens.list
import com.veltaza.feedc.feed.FeedScreens.liveIn
import com.veltaza.feedc.feed.FeedScreens.openMain
import com.veltaza.feedc.feed.FeedScreens.page
import com.veltaza.feedc.feed.FeedScreens.post
import com.veltaza.feedc.feed.FeedScreens.pullToRefresh
import com.veltaza.feedc.feed.FeedScreens.titles
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// J15-J18: the Home tab's feed pages, their widgets, the Following badge and the home city.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeFeedTest {

    @Before
    fun freshInstall() = TestApp.reset()

    // J15: Home opens on News with the server's newest posts a page at a time; scrolling to the end loads the next
    // page, pulling down reloads from the top.
    @Test
    fun homePagesShowTheServersPostsPageByPage() {
        TestApp.signUp()
        liveIn("city_london")
        (1..12).forEach { post("News $it") }
        val main = openMain()
        val news = list(page(main, FeedType.NEWS))
        assertEquals((12 downTo 3).map { "News $it" }, titles(news))

        news.scrollToPosition(news.adapter!!.itemCount - 1)
        news.scrollBy(0, 2000)
        TestApp.waitUntil(what = "the second page") { titles(news).size == 12 }
        assertEquals((12 downTo 1).map { "News $it" }, titles(news))

        post("News 13")
        pullToRefresh(news)
        TestApp.waitUntil(what = "the refreshed first page") { titles(news).firstOrNull() == "News 13" }
        assertEquals(10, titles(news).size)
    }
}
