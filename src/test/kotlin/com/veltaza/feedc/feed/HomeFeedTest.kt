package com.veltaza.feedc.feed

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.feed.FeedScreens.home
import com.veltaza.feedc.feed.FeedScreens.list
import com.veltaza.feedc.feed.FeedScreens.liveIn
import com.veltaza.feedc.feed.FeedScreens.openMain
import com.veltaza.feedc.feed.FeedScreens.page
import com.veltaza.feedc.feed.FeedScreens.post
import com.veltaza.feedc.feed.FeedScreens.rows
import com.veltaza.feedc.feed.FeedScreens.showPage
import com.veltaza.feedc.feed.FeedScreens.titles
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.holders.PollWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.feed.new_api.holders.StreamWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.TrandingHashtagGroupHolder
import com.veltaza.feedc.screens.feed.new_api.holders.WeatherWidgetHolder
import com.veltaza.feedc.screens.signup.search.RegisterSearchLocationActivity
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The Home tab's feed pages, their widgets, the Following badge and the home city.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeFeedTest {

    @Before
    fun freshInstall() = TestApp.reset()

    // Home opens on News with the server's newest posts a page at a time; scrolling to the end loads the next
    // page; reselecting the Home tab goes back to the top and reloads the first page.
    @Test
    fun homePagesShowTheServersPostsPageByPage() {
        TestApp.signUp()
        liveIn("city_london")
        (1..12).forEach { post("News $it") }
        val main = openMain()
        val news = list(page(main, FeedType.NEWS))
        assertEquals((12 downTo 3).map { "News $it" }, latest(news).take(10))

        news.scrollToPosition(news.adapter!!.itemCount - 1)
        news.scrollBy(0, 2000)
        TestApp.waitUntil(what = "the second page") { latest(news).size > 10 }
        assertEquals((12 downTo 1).map { "News $it" }, latest(news).take(12))

        post("News 13")
        main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(0)!!.select()
        FeedScreens.await("the refreshed first page", (13 downTo 4).map { "News $it" }) { latest(news).take(10) }
    }

    // The posts under News' "Latest" label: the home city's and country's trending posts come above it.
    private fun latest(news: RecyclerView) = rows(news) { it.itemViewType to (it as? PostHolder)?.post?.title }
        .dropWhile { it.first != BaseFeedAdapter.LABEL }.mapNotNull { it.second }

    // Near me carries the live streams row, the weather of the home city, and further down the country's
    // trending hashtags and polls.
    @Test
    fun nearMeShowsStreamsWeatherHashtagsAndPolls() {
        TestApp.signUp()
        liveIn("city_london")
        post("Which tea?", poll = listOf("Black", "Green"))
        (1..9).forEach { post("Day $it", text = "Sunny again #sunny") }
        val nearMe = showPage(openMain(), FeedType.LOCAL)
        val kinds = listOf(StreamWidgetHolder::class.java, WeatherWidgetHolder::class.java,
            TrandingHashtagGroupHolder::class.java, PollWidgetHolder::class.java)
        TestApp.waitUntil(what = "the widgets") { rows(nearMe) { it.javaClass as Class<*> }.containsAll(kinds) }
        val listed = rows(nearMe) { holder -> holder.itemView.findViewById<RecyclerView>(R.id.feed_widget_list)?.let { holder.javaClass as Class<*> to it.adapter?.itemCount } }.toMap()
        assertTrue(listed.toString(), listed.getValue(TrandingHashtagGroupHolder::class.java)!! > 0 && listed.getValue(PollWidgetHolder::class.java)!! > 0)
    }

    // Near me and the posts made there take the home city's coordinates, west of Greenwich too.
    @Test
    fun theHomeCitysCoordinatesAreTheCurrentOnes() {
        TestApp.signUp()
        liveIn("city_london")
        val here = LocationManager.getCurrentCoordinates()!!
        assertEquals(listOf(51.5072, -0.1276), listOf(here.latitude, here.longitude))
    }

    // A post by someone I follow puts a badge on the Following tab; opening Following clears it.
    @Test
    fun newPostsOfFollowedPeopleBadgeTheFollowingTab() {
        val author = TestApp.signUp(firstName = "Ada")
        post("Fresh from Ada")
        TestApp.signUp()
        UsersRepository.followUser(author.id)!!.blockingGet()
        val main = openMain()
        val tabs = home(main).requireView().findViewById<TabLayout>(R.id.tabs)!!
        fun badge() = tabs.getTabAt(0)!!.customView!!.findViewById<TextView>(R.id.tab_badge)!!
        TestApp.waitUntil(what = "the Following badge") { badge().visibility == View.VISIBLE }

        val following = showPage(main, FeedType.FOLLOWING)
        assertTrue(badge().visibility != View.VISIBLE)
        TestApp.waitUntil(what = "the followed post") { "Fresh from Ada" in titles(following) }
    }

    // The weather card's city opens the city search; the city picked becomes the home city and Near me
    // reloads with the posts of that city.
    @Test
    fun pickingAnotherCityOnTheWeatherCardReloadsNearMe() {
        TestApp.signUp(firstName = "Pia")
        liveIn("city_paris")
        post("Bonjour")
        TestApp.signUp()
        liveIn("city_london")
        post("Hello London")
        val main = openMain()
        FeedScreens.await("London's posts", listOf("Hello London")) { titles(showPage(main, FeedType.LOCAL)).filter { it == "Bonjour" || it == "Hello London" } }

        val weather = rows(list(page(main, FeedType.LOCAL))) { it as? WeatherWidgetHolder }.single()
        weather.itemView.findViewById<View>(R.id.weather_widget_city)!!.performClick()
        val search = TestApp.next<RegisterSearchLocationActivity>()
        search.findViewById<EditText>(R.id.register_search)!!.setText("Pari")
        TestApp.tap("Paris")
        TestApp.waitUntil(what = "the search to close") { search.isFinishing }
        TestApp.finishTop()

        FeedScreens.await("the home city", "city_paris") { ConfigManager.getUserModel()?.place?.id }
        TestApp.waitUntil(what = "Paris's posts") { "Bonjour" in titles(list(page(main, FeedType.LOCAL))) }
    }
}
