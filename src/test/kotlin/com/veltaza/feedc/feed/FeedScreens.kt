package com.veltaza.feedc.feed

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PollItem
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedFragment
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedPageFragment
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.testing.TestApp
import org.robolectric.Shadows.shadowOf

/** What the feed tests share: posts made through the app's own repositories, the main screen, the feed lists. */
object FeedScreens {

    /** The signed-in user's home city, as the location search sets it (CORE user/update.php). */
    fun liveIn(placeId: String) {
        SettingsRepository.updateUserPlace(placeId)!!.blockingGet()
    }

    /** Publishes a post as the signed-in user, the way the posting screen sends it. */
    fun post(title: String, text: String = "", links: List<PostLink> = emptyList(), poll: List<String> = emptyList()): String {
        val model = PostModel().apply {
            this.title = title
            this.text = text
            this.links = links
            if (poll.isNotEmpty()) polls = listOf(Poll().apply {
                this.title = title
                pollAnswers = poll.map { answer -> PollItem().apply { this.title = answer } }.toMutableList()
            })
        }
        val reply = PostingRepository.updatePost(model, PostingRepository.PostingStatus.CREATE).blockingGet()
        return (com.veltaza.feedc.network.parser.JsonUtils.GSON.toJsonTree(reply).asJsonObject)["id"].asString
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

    /** The list's rows from top to bottom, each laid out as the user scrolls to it. */
    fun rows(list: RecyclerView): List<RecyclerView.ViewHolder> = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull {
        list.scrollToPosition(it)
        TestApp.settle()
        list.findViewHolderForAdapterPosition(it)
    }.also { list.scrollToPosition(0); TestApp.settle() }

    fun titles(list: RecyclerView): List<String?> = rows(list).filterIsInstance<PostHolder>().map { it.post?.title }

    /** The user's finger pulling the list down from its top and letting go. */
    fun pullToRefresh(list: RecyclerView) {
        val refresher = list.parent as ViewGroup
        val x = refresher.width / 2f
        val down = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0).also { refresher.dispatchTouchEvent(it) }
        touch(android.view.MotionEvent.ACTION_DOWN, 10f)
        for (y in 60..1200 step 60) touch(android.view.MotionEvent.ACTION_MOVE, y.toFloat())
        touch(android.view.MotionEvent.ACTION_UP, 1200f)
    }

    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is android.widget.TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
