package com.veltaza.feedc.feed

import android.Manifest
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PollItem
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedFragment
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedPageAdapter
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedPageFragment
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.testing.TestApp
import org.robolectric.Shadows.shadowOf

/** What the feed tests share: posts made through the app's own repositories, the main screen, the feed lists. */
object FeedScreens {

    /**
     * The signed-in user's home city, as the location search sets it (CORE user/update.php). The phone is there
     * too (the app takes the home city's coordinates once started), so the posts made next carry that place.
     */
    fun liveIn(placeId: String) {
        val user = TestApp.json(SettingsRepository.updateUserPlace(placeId)!!.blockingGet())["user"]
        LocationManager.currentPlace = JsonUtils.GSON.fromJson(user.asJsonObject["place"], Place::class.java)
    }

    /** Publishes a post as the signed-in user, the way the posting screen sends it. */
    fun post(title: String, text: String = "", links: List<PostLink> = emptyList(), poll: List<String> = emptyList()): String {
        val model = PostModel().apply {
            this.title = title
            this.text = text
            this.links = links
            if (poll.isNotEmpty()) polls = listOf(Poll().apply {
                this.title = title
                pollAnswers = poll.map { answer -> PollItem().apply { this.text = answer } }.toMutableList()
            })
        }
        val reply = PostingRepository.updatePost(model, PostingRepository.PostingStatus.CREATE).blockingGet()
        return (JsonUtils.GSON.toJsonTree(reply).asJsonObject)["id"].asString
    }

    /** A tap on the launcher icon of a device where location was allowed; returns the main screen once settled. */
    fun openMain(): MainActivity {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        TestApp.launchApp()
        val main = TestApp.next<MainActivity>(30_000)
        TestApp.settle()
        return main
    }

    fun home(main: MainActivity): HomeFeedFragment = main.supportFragmentManager.fragments.filterIsInstance<HomeFeedFragment>().single()

    fun page(main: MainActivity, type: FeedType): HomeFeedPageFragment = home(main).childFragmentManager.fragments
        .filterIsInstance<HomeFeedPageFragment>().single { it.arguments?.getSerializable(HomeFeedPageFragment.TYPE) == type }

    fun list(fragment: Fragment): RecyclerView = fragment.requireView().findViewById(R.id.feeds)!!

    /** What the list's rows show from top to bottom, each read as the user scrolls to it. */
    fun <T> rows(list: RecyclerView, read: (RecyclerView.ViewHolder) -> T?): List<T> = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull {
        list.scrollToPosition(it)
        TestApp.settle()
        list.findViewHolderForAdapterPosition(it)?.let(read)
    }.also { list.scrollToPosition(0); TestApp.settle() }

    fun titles(list: RecyclerView): List<String?> = rows(list) { (it as? PostHolder)?.post?.title }

    /** Waits until [read] gives [expected]; fails showing what it gave last. */
    fun <T> await(what: String, expected: T, detail: () -> String = { "" }, read: () -> T) {
        var last: T? = null
        try {
            TestApp.waitUntil(what = what) { read().also { last = it } == expected }
        } catch (e: AssertionError) {
            org.junit.Assert.assertEquals(what + " " + detail(), expected, last)
        }
    }

    /** A tap on the home pager's tab of [type]. */
    fun showPage(main: MainActivity, type: FeedType): RecyclerView {
        val index = HomeFeedPageAdapter.feedList.indexOfFirst { it.first == type }
        home(main).requireView().findViewById<TabLayout>(R.id.tabs)!!.getTabAt(index)!!.select()
        TestApp.settle()
        return list(page(main, type))
    }

    /** The list's row of the post titled [title], scrolled into view. */
    fun postRow(list: RecyclerView, title: String): PostHolder {
        var found: PostHolder? = null
        TestApp.waitUntil(what = "the post \"$title\"") {
            found = (0 until (list.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { position ->
                list.scrollToPosition(position)
                TestApp.settle()
                (list.findViewHolderForAdapterPosition(position) as? PostHolder)?.takeIf { it.post?.title == title }
            }
            found != null
        }
        return found!!
    }

    /** A tap on the linked words [text] of [shown] (a place, a hashtag, a name), which [view] shows. */
    fun tapLink(view: View, shown: CharSequence, text: String) {
        val spanned = shown as Spanned
        val at = spanned.indexOf(text).also { check(it >= 0) { "\"$text\" is not in \"$shown\"" } }
        spanned.getSpans(at, at + text.length, ClickableSpan::class.java).first().onClick(view)
    }

    /** The place / hashtag / polls screen pushed on top of the current tab. */
    fun universalFeed(activity: BaseActivity<*>): UniversalFeedFragment {
        TestApp.waitUntil(what = "the place / hashtag feed") { activity.navigationController?.currentFrag is UniversalFeedFragment }
        TestApp.settle()
        return activity.navigationController!!.currentFrag as UniversalFeedFragment
    }
}
