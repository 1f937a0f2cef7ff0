package com.veltaza.feedc.posting

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.view.AdvancedPostingWidget
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PostingJobsTest {

    @Before
    fun fresh() = TestApp.reset()

    /** J33: title, text with a mention picked from the autocomplete and a hashtag; "Publish"; the post is on my profile. */
    @Test
    fun writeAndPublishPost() {
        TestApp.signUp(firstName = "Annika")
        TestApp.reset()
        TestApp.signUp(firstName = "Tess")
        val posting = openPosting()

        posting.findViewById<TextView>(R.id.posting_title)!!.text = "Sunday walk"
        val field = posting.findViewById<AdvancedPostingWidget>(R.id.posting_widget)!!.currentTextField!!
        type(field, "Out with @Anni")
        TestApp.waitUntil(what = "the mention suggestions") { (suggestions()?.adapter?.count ?: 0) > 0 }
        val list = suggestions()!!
        list.performItemClick(list.getChildAt(0) ?: list.adapter.getView(0, null, list), 0, 0)
        type(field, " #parks")
        TestApp.settle()

        posting.findViewById<View>(R.id.posting_next)!!.performClick()
        assertTrue(posting.isFinishing)
        TestApp.settle()
        val main = TestApp.top as MainActivity
        main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(4)!!.select()
        TestApp.waitUntil(what = "the post on my profile") { texts(main.window.decorView).any { "Sunday walk" in it } }
        assertTrue(texts(main.window.decorView).any { "Annika" in it && "#parks" in it })
    }

    private fun openPosting(): PostingActivity {
        TestApp.launchApp()
        val main = TestApp.next<MainActivity>(30_000)
        TestApp.settle()
        main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(2)!!.select()
        val posting = TestApp.next<PostingActivity>()
        TestApp.settle()
        return posting
    }

    /** Types at the cursor, as the keyboard does. */
    private fun type(field: MentionsEditText, s: String) {
        field.requestFocus()
        field.text!!.insert(field.selectionStart.coerceAtLeast(0), s)
    }

    /** The suggestions popup under the text field, when it shows. */
    private fun suggestions(): ListView? =
        shadowOf(TestApp.app).latestPopupWindow?.takeIf { it.isShowing }?.contentView as? ListView

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
