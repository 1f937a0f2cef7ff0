/*
 * Robolectric tests of another user's profile screen as a second user sees it: following and
 * unfollowing, the followers and following lists, reporting, and sharing its link. Each test
 * starts with annsProfile, which builds the server-side content, starts the app as the viewer and
 * opens Ann's profile. It also fills ann and me, which the assertions compare with what the server
 * and the screen report. Follows and reports are checked on the server through PostsKit.
 */
package com.veltaza.feedc.posts

import android.content.ClipboardManager
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.posts.PostsKit.choose
import com.veltaza.feedc.posts.PostsKit.follows
import com.veltaza.feedc.posts.PostsKit.publish
import com.veltaza.feedc.posts.PostsKit.reported
import com.veltaza.feedc.posts.PostsKit.startAs
import com.veltaza.feedc.posts.PostsKit.tap
import com.veltaza.feedc.posts.PostsKit.texts
import com.veltaza.feedc.posts.PostsKit.waitFor
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedActivity
import com.veltaza.feedc.screens.followers.FollowersFragment
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Set by annsProfile, so every test must call it before reading these; a lateinit read before
     * that throws.
     */
    private lateinit var ann: UserModel
    private lateinit var me: UserModel

    /** Ann with a post ([before] runs next), then [viewer] starts the app and opens Ann's profile. */
    private fun annsProfile(viewer: String = "Bob", before: () -> Unit = {}): UserFeedActivity {
        // Clears the app's state only: the server keeps the users and the post made below, so they
        // survive startAs resetting the app again.
        TestApp.reset()
        ann = TestApp.signUp(firstName = "Ann")
        publish("Sunset", "Red sky")
        // Runs while Ann is the signed-in user, unless it signs someone else up, as
        // seesFollowersAndFollowing does.
        before()
        // startAs returns only the main screen, so the viewer's account is caught here for the
        // tests' assertions.
        val main = startAs { TestApp.signUp(firstName = viewer).also { me = it } }
        NavigationManager.getInstance(main).navigateToUser(ann.id)
        return TestApp.next<UserFeedActivity>().also { TestApp.settle() }
    }

    /** The profile shows the user's name and posts. */
    @Test
    fun viewsProfileWithPosts() {
        val profile = annsProfile()
        assertEquals("Ann", profile.findViewById<TextView>(R.id.user_fullname)!!.text.toString())
        // The name is read at once, but the post must load into the feed list, hence the wait.
        waitFor(profile.findViewById(R.id.feed)!!, "Sunset")
    }

    /** "Follow" follows; from the following state the menu's "Unfollow" takes it back. */
    @Test
    fun followsAndUnfollows() {
        val profile = annsProfile()
        tap(profile.findViewById(R.id.follow_button))
        // Exactly one follower, the viewer, is on the server by the time the tap has returned.
        assertEquals(listOf(me.id), follows(ann.id))
        assertEquals(K.string.following(), profile.findViewById<TextView>(R.id.follow_text)!!.text.toString())
        // A second tap, now in the following state, opens a menu instead of unfollowing at once;
        // choose taps its Unfollow entry.
        tap(profile.findViewById(R.id.follow_button))
        choose(K.string.unfollow())
        assertEquals(emptyList<Long>(), follows(ann.id))
    }

    /** The followers counter opens the lists: Ann's followers, then (second tab) whom she follows. */
    @Test
    fun seesFollowersAndFollowing() {
        // Dan views so that he is in neither list; Bob and Carl follow Ann, then Ann logs back in
        // so the last follow is hers, giving followers [Bob, Carl] and following [Carl].
        val profile = annsProfile(viewer = "Dan") {
            TestApp.signUp(firstName = "Bob").also { UsersRepository.followUser(ann.id)!!.blockingGet() }
            val carl = TestApp.signUp(firstName = "Carl").also { UsersRepository.followUser(ann.id)!!.blockingGet() }
            TestApp.logIn(ann.email!!, "secret12")
            UsersRepository.followUser(carl.id)!!.blockingGet()
        }
        tap(profile.findViewById(R.id.followers_count))
        // The lists open in a fragment that loads from the server; waiting for Bob's name makes
        // sure the followers page is filled before it is read.
        waitFor(profile.window.decorView, "Bob")
        // single() fails the test if no such fragment, or more than one, is attached.
        val lists = profile.supportFragmentManager.fragments.filterIsInstance<FollowersFragment>().single().requireView()
        val pager = lists.findViewById<ViewPager>(R.id.pager)!!
        // Only user names are compared, so any other text in the rows doesn't matter.
        val names = listOf("Ann", "Bob", "Carl", "Dan")
        assertEquals(listOf("Bob", "Carl"), texts(pager.getChildAt(0)).filter { it in names })
        // Selecting the second tab must move the pager to page 1, checked before that page's list
        // is read.
        lists.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.select()
        TestApp.settle()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf("Carl"), texts(pager.getChildAt(1)).filter { it in names })
    }

    /** "Report" in a profile's options reports the user, and the app says so. */
    @Test
    fun reportsUser() {
        val profile = annsProfile()
        tap(profile.findViewById(R.id.ic_options))
        // reported returns only the reports the server recorded during the tap; here exactly one,
        // for Ann by the viewer.
        assertEquals(listOf("user ${ann.id} by ${me.id}"), reported { choose(K.string.report()) })
        assertTrue(TestApp.shown(K.string.userWasReported("Ann")).isNotEmpty())
    }

    /** "Share profile" in a profile's options, then "Copy link": the profile's link is on the clipboard. */
    @Test
    fun sharesProfileLink() {
        val profile = annsProfile()
        tap(profile.findViewById(R.id.ic_options))
        choose(K.string.shareProfile())
        choose(K.string.shareCopyLink())
        val clipboard = TestApp.app.getSystemService(ClipboardManager::class.java)!!
        // The first clip item must hold Ann's shareUrl exactly.
        assertEquals(ann.shareUrl, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
