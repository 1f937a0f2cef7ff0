package com.veltaza.feedc.posts

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.widget.EditText
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.feed.FeedScreens
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PollItem
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.posts.PostsKit.choose
import com.veltaza.feedc.posts.PostsKit.fetch
import com.veltaza.feedc.posts.PostsKit.listed
import com.veltaza.feedc.posts.PostsKit.openPost
import com.veltaza.feedc.posts.PostsKit.publish
import com.veltaza.feedc.posts.PostsKit.reported
import com.veltaza.feedc.posts.PostsKit.returnResult
import com.veltaza.feedc.posts.PostsKit.row
import com.veltaza.feedc.posts.PostsKit.rows
import com.veltaza.feedc.posts.PostsKit.startAs
import com.veltaza.feedc.posts.PostsKit.tap
import com.veltaza.feedc.posts.PostsKit.texts
import com.veltaza.feedc.posts.PostsKit.waitFor
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.feed.new_api.drafts.DraftListActivity
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedActivity
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.reporting.ReportingActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PostActionsTest {

    private lateinit var ann: UserModel
    private lateinit var bob: UserModel
    private lateinit var postId: String

    /** Ann (living in [place], if given) has published a post; then Bob starts the app. */
    private fun annsPost(place: String? = null, edit: PostModel.() -> Unit = {}): MainActivity {
        TestApp.reset()
        ann = TestApp.signUp(firstName = "Ann")
        place?.let { FeedScreens.liveIn(it) }
        postId = publish("Sunset", "Red sky", edit = edit).id!!
        return startAs { TestApp.signUp(firstName = "Bob").also { bob = it; place?.let { FeedScreens.liveIn(it) } } }
    }

    private fun annsProfile(): UserFeedActivity {
        NavigationManager.getInstance(annsPost()).navigateToUser(ann.id)
        return TestApp.next<UserFeedActivity>()
    }

    /** A vote for a poll answer is kept by the server. */
    @Test
    fun votesInPoll() {
        val main = annsPost {
            text = "Which one?<div><poll attachmentId=\"p1\"></poll></div>"
            polls = listOf(Poll().apply {
                attachmentId = "p1"; title = "Fruit"; setEndDateTimestampSeconds(86_400)
                pollAnswers = mutableListOf(PollItem().apply { text = "Apple" }, PollItem().apply { text = "Pear" })
            })
        }
        tap(waitFor(openPost(main, postId).findViewById(R.id.feeds)!!, "Pear"))
        val answers = fetch(postId)["polls"].asJsonArray[0].asJsonObject["pollAnswers"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(0, 1), answers.map { it["answerCount"].asInt })
        assertTrue(answers[1]["isSelected"].asBoolean)
    }

    /** A feed item's bookmark icon (on Ann's profile) saves the post; a second tap unsaves it. */
    @Test
    fun savesAndUnsavesFromFeedItem() {
        val item = row(waitFor(annsProfile().findViewById(R.id.feed)!!, "Sunset"))
        tap(item.findViewById<ImageView>(R.id.ic_bookmark))
        assertTrue(fetch(postId)["isBookmarked"].asBoolean)
        tap(item.findViewById<ImageView>(R.id.ic_bookmark))
        assertFalse(fetch(postId)["isBookmarked"].asBoolean)
    }

    /**
     * "Report post" on Home, right after the start (Bob has a home city, so Home builds its pages before the
     * pager's first layout), asks for a reason; the reason and the typed text reach the server.
     */
    @Test
    fun reportsPost() {
        val main = annsPost("city_london")
        tap(row(waitFor(FeedScreens.list(FeedScreens.page(main, FeedType.NEWS)), "Sunset")).findViewById(R.id.options_button))
        choose(K.string.reportPost())
        val reporting = TestApp.next<ReportingActivity>()
        choose(K.string.other())
        reporting.findViewById<EditText>(R.id.custom_reason)!!.setText("Looks copied")
        tap(reporting.findViewById(R.id.next))
        choose(K.string.ok())
        assertEquals(listOf("post $postId by ${bob.id}: ${K.string.other()} Looks copied"), reported { returnResult(reporting, main) })
    }

    /** A feed item's "Hide user's posts", confirmed, hides Ann's posts; the snack bar's "Unhide" undoes it. */
    @Test
    fun hidesAndUnhidesUsersPosts() {
        val profile = annsProfile()
        tap(row(waitFor(profile.findViewById(R.id.feed)!!, "Sunset")).findViewById(R.id.options_button))
        choose(K.string.hideUsersPost())
        choose(K.string.hideUsersPost())
        assertEquals(listOf(ann.id), listed(hidden = true))
        tap(waitFor(profile.window.decorView, K.string.unhide()))
        assertEquals(emptyList<Long>(), listed(hidden = true))
    }

    /** "Block user" in a post's options, then "Unblock user" in the same options. */
    @Test
    fun blocksAndUnblocksUser() {
        val details = openPost(annsPost(), postId)
        tap(details.findViewById(R.id.options))
        choose(K.string.blockUser())
        assertEquals(listOf(ann.id), listed(hidden = false))
        tap(details.findViewById(R.id.options))
        choose(K.string.unblockUser())
        assertEquals(emptyList<Long>(), listed(hidden = false))
    }

    /** My post's "Delete", confirmed, removes it on the server and closes its screen. */
    @Test
    fun deletesMyPost() {
        lateinit var id: String
        val main = startAs { TestApp.signUp(firstName = "Ann").also { id = publish("Old news", "Gone soon").id!! } }
        val details = openPost(main, id)
        tap(details.findViewById(R.id.options))
        choose(K.string.delete())
        choose(K.string.delete())
        TestApp.waitUntil(what = "the post's screen to close") { details.isFinishing }
        assertEquals(0, fetch(id)["complete"].asInt)
    }

    /** Shared to WhatsApp through the system chooser, the share is counted for the post. */
    @Test
    fun sharesPostToAnApp() {
        val main = annsPost()
        shadowOf(TestApp.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val details = openPost(main, postId)
        tap(details.findViewById(R.id.share_button))
        val apps = details.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.share_applications)!!
        tap(rows(apps).first { shadowOf(it.findViewById<ImageView>(R.id.image)!!.drawable).createdFromResId == R.drawable.image_whatsapp })
        val chooser = shadowOf(TestApp.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The system tells the app which app the user picked.
        chooser.getParcelableExtra<IntentSender>("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER")!!.sendIntent(TestApp.app, 0,
            Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.whatsapp", "com.whatsapp.Main")), null, null)
        TestApp.waitUntil(what = "the share to count") { fetch(postId)["shareCount"].asInt == 1 }
    }

    /** My post's "Edit post" opens it in the editor; the changed title is kept by the server. */
    @Test
    fun editsMyPost() {
        lateinit var me: UserModel
        lateinit var id: String
        val main = startAs { TestApp.signUp(firstName = "Ann").also { me = it; id = publish("Frist try", "Typo").id!! } }
        NavigationManager.getInstance(main).navigateToUser(me.id)
        val profile = TestApp.next<UserFeedActivity>()
        tap(row(waitFor(profile.findViewById(R.id.feed)!!, "Frist try")).findViewById(R.id.options_button))
        choose(K.string.editPost())
        val posting = TestApp.next<PostingActivity>()
        val title = posting.findViewById<TextView>(R.id.posting_title)!!
        TestApp.waitUntil(what = "the post in the editor") { title.text.toString() == "Frist try" }
        title.text = "First try"
        tap(posting.findViewById(R.id.posting_next))
        TestApp.waitUntil(what = "the edit to reach the server") { fetch(id)["title"].asString == "First try" }
        TestApp.settle() // the upload queue moves on
    }

    /** The drafts list with its count; "Delete" removes a draft once the undo time is over, "Edit" continues the other. */
    @Test
    fun listsDeletesAndContinuesDrafts() {
        lateinit var poem: String
        val main = startAs {
            TestApp.signUp().also {
                poem = publish("Poem", "Roses", PostingRepository.PostingStatus.DRAFT).id!!
                publish("Letter", "Dear Sam", PostingRepository.PostingStatus.DRAFT)
            }
        }
        NavigationManager.getInstance(main).navigateToDraftListPopup()
        val drafts = TestApp.next<DraftListActivity>()
        val list = drafts.findViewById<RecyclerView>(R.id.draft_list)!!
        tap(row(waitFor(list, "Poem")).findViewById(R.id.options_button))
        assertEquals("${K.string.drafts()} (2)", drafts.findViewById<TextView>(R.id.draft_list_title)!!.text.toString())
        choose(K.string.delete())
        assertEquals(listOf("Letter"), texts(list).filter { it == "Poem" || it == "Letter" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the undo time passes
        TestApp.waitUntil(what = "the draft deleted") { fetch(poem)["complete"]?.asInt == 0 }
        tap(row(waitFor(list, "Letter")).findViewById(R.id.options_button))
        choose(K.string.edit())
        TestApp.waitUntil(what = "the draft to be handed back") { drafts.isFinishing }
        assertEquals("Letter", shadowOf(drafts).resultIntent.getParcelableExtra<PostModel>(DraftListActivity.RESULT_POST)!!.title)
    }

    /** A title typed on the posting screen (the main screen's middle tab) is kept as a draft by itself. */
    @Test
    fun autoSavesDraft() {
        startAs { TestApp.signUp() }.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(2)!!.select()
        val posting = TestApp.next<PostingActivity>()
        TestApp.settle()
        posting.findViewById<TextView>(R.id.posting_title)!!.text = "Half a thought"
        // the first change has the server make the draft; a save before the screen has its id is skipped, so the
        // clock stands still until then (the editor's delayed save stays ahead)
        TestApp.waitUntil(what = "the server draft's id", tick = Duration.ZERO) { posting.presenter?.createPostID != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the editor waits for a pause in typing
        TestApp.waitUntil(what = "the draft on the server") {
            TestApp.json(PostingRepository.getDraftPosts(0).blockingGet())["posts"].asJsonArray.any { it.asJsonObject["title"]?.asString == "Half a thought" }
        }
        TestApp.settle() // the upload queue moves on
    }

    /** Rule: with no drafts the list says so, and its "Create new post" asks for a new post, handing no draft back. */
    @Test
    fun noDraftsOfferNewPost() {
        val main = startAs { TestApp.signUp() }
        NavigationManager.getInstance(main).navigateToDraftListPopup()
        val drafts = TestApp.next<DraftListActivity>()
        TestApp.waitUntil(what = "the empty state") { TestApp.shown(K.string.emptyDraftListTitle()).isNotEmpty() }
        choose(K.string.createNewPost())
        assertTrue(drafts.isFinishing)
        assertNull(shadowOf(drafts).resultIntent.getParcelableExtra<PostModel>(DraftListActivity.RESULT_POST))
    }
}
