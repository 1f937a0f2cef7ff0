package com.veltaza.feedc.feed

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.feed.FeedScreens.openMain
import com.veltaza.feedc.feed.FeedScreens.page
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedFragment
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedFragment
import com.veltaza.feedc.screens.notifications.InboxFragment
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.screens.search.main.SearchFragment
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersFragment
import com.veltaza.feedc.screens.splash.OnBoardingActivity
import com.veltaza.feedc.screens.unauthorized.UnauthorizedFragment
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The bottom tabs and the rules the Home feed rests on.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainTabsTest {

    @Before
    fun freshInstall() = TestApp.reset()

    private fun MainActivity.select(tab: Int) {
        findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(tab)!!.select()
        TestApp.settle()
    }

    private val MainActivity.current get() = navigationController!!.currentFrag

    // Each tab shows its root; Post opens the posting screen and keeps the tab; reselecting Home deep in its stack
    // returns to its root; back pops the stack, goes from another tab's root to Home, and closes the app there.
    @Test
    fun tabsShowTheirRootsAndBackWalksTheStacks() {
        TestApp.signUp()
        val main = openMain()
        assertTrue(main.current is HomeFeedFragment)
        main.select(1)
        assertTrue(main.current is SearchFragment)
        main.select(3)
        assertTrue(main.current is InboxFragment)
        main.select(4)
        assertTrue(main.current is UserFeedFragment)
        main.select(2)
        assertEquals(PostingActivity::class.java.name, TestApp.nextIntent().component?.className)
        assertTrue(main.current is UserFeedFragment)

        main.onBackPressed()
        TestApp.settle()
        assertTrue(main.current is HomeFeedFragment)
        main.pushFragment(UniversalFeedFragment.newInstance("city_paris"))
        TestApp.settle()
        assertTrue(main.current is UniversalFeedFragment)
        main.select(0)
        assertTrue(main.current is HomeFeedFragment)

        main.pushFragment(UniversalFeedFragment.newInstance("city_paris"))
        TestApp.settle()
        main.onBackPressed()
        TestApp.settle()
        assertTrue(main.current is HomeFeedFragment)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    // Without an account, the Profile tab shows the sign-in invitation and Post shows no posting screen.
    @Test
    fun aGuestGetsTheSignInInvitationOnProfile() {
        TestApp.start()
        TestApp.next<OnBoardingActivity>()
        TestApp.tap("English")
        val main = TestApp.next<MainActivity>()
        TestApp.answerPermissions(allow = false)
        TestApp.settle()
        main.select(4)
        assertTrue(main.current is UnauthorizedFragment)
        main.select(2)
        val started = generateSequence { org.robolectric.Shadows.shadowOf(TestApp.app).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == PostingActivity::class.java.name })
    }

    // Following with nobody followed shows the empty state, whose button leads to suggested people.
    @Test
    fun anEmptyFollowingFeedLeadsToSuggestions() {
        TestApp.signUp()
        val main = openMain()
        FeedScreens.showPage(main, FeedType.FOLLOWING)
        val following = page(main, FeedType.FOLLOWING).requireView()
        TestApp.waitUntil(what = "the empty state") { following.findViewById<View>(R.id.home_feed_empty_state)!!.isShown }
        following.findViewById<View>(R.id.home_feed_empty_button)!!.performClick()
        TestApp.waitUntil(what = "the suggestions") { main.current is PersonalizeFollowersFragment }
    }

    // A reload the server fails stops the spinner and tells the user why.
    @Test
    fun aFailedReloadStopsTheSpinnerAndShowsTheError() {
        TestApp.signUp()
        val main = openMain()
        val refresher = page(main, FeedType.NEWS).requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)!!
        TestApp.server.setDown(true)
        main.select(0)
        TestApp.waitUntil(what = "the error") {
            TestApp.findAll(main.window.decorView) { it.id == com.google.android.material.R.id.snackbar_text && it.isShown }.isNotEmpty()
        }
        TestApp.waitUntil(what = "the spinner to stop") { !refresher.isRefreshing }
    }
}
