/*
 * Tests comments on a post's details screen against the test server: reading them, writing them
 * with a mention, hashtag or photo, upvoting, reporting and deleting. Each test builds the same
 * thread with a fixed order of sign-ups. Ann posts, a uniquely named commenter comments, and Ann
 * replies. The viewer then starts the app, and the test drives the details screen. The effects are
 * checked through PostsKit's server reads and on-screen searches.
 */
package com.veltaza.feedc.posts

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.posts.PostsKit.choose
import com.veltaza.feedc.posts.PostsKit.comment
import com.veltaza.feedc.posts.PostsKit.comments
import com.veltaza.feedc.posts.PostsKit.find
import com.veltaza.feedc.posts.PostsKit.openPost
import com.veltaza.feedc.posts.PostsKit.publish
import com.veltaza.feedc.posts.PostsKit.reported
import com.veltaza.feedc.posts.PostsKit.row
import com.veltaza.feedc.posts.PostsKit.startAs
import com.veltaza.feedc.posts.PostsKit.tap
import com.veltaza.feedc.posts.PostsKit.texts
import com.veltaza.feedc.posts.PostsKit.waitFor
import com.veltaza.feedc.screens.feed.new_api.details.PostDetailsActivity
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.mentions.MentionsEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/**
 * The fields below are set anew by thread() at the start of every test.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    private lateinit var ann: UserModel
    private lateinit var commenter: UserModel
    private lateinit var postId: String
    private lateinit var quentin: String

    /** Ann's post, Quentin's comment on it and Ann's reply; then [viewer] starts the app (a new user by default). */
    private fun thread(viewer: () -> UserModel = { TestApp.signUp(firstName = "Carl") }) = run {
        // The order is fixed: reset, Ann's post, the commenter's comment, and Ann's reply as Ann
        // logged back in. Only then does the viewer start the app, so each comment has the right
        // author.
        TestApp.reset()
        ann = TestApp.signUp(firstName = "Ann")
        postId = publish("Lake", "Still water").id!!
        // The name comes from PostsKit.unique and is kept in quentin, so the later mention, report
        // and text checks look for the same name.
        quentin = PostsKit.unique("Quentin")
        commenter = TestApp.signUp(firstName = quentin)
        val first = comment(postId, "First!")
        TestApp.logIn(ann.email!!, "secret12")
        // The reply is attached to the first comment, so it is nested under that comment rather
        // than listed as a second top-level comment.
        comment(postId, "Thanks", first)
        // Returns whatever startAs returns. The tests pass it on to openPost and to
        // NavigationManager.
        startAs(viewer)
    }

    /** Opened at the comments, the post shows them; a reply shows once its row is asked for. */
    @Test
    fun readsCommentsAndReplies() {
        // Opens the post in comments mode, so the list shows the comments section.
        NavigationManager.getInstance(thread()).navigateToPostView(postId, PostViewOpenMode.COMMENTS)
        val list = TestApp.next<PostDetailsActivity>().findViewById<RecyclerView>(R.id.feeds)!!
        waitFor(list, "First!")
        // The reply is not in the list until its row is expanded.
        assertFalse("Thanks" in texts(list))
        // The label is matched with its first letter in upper case, the way the row shows it.
        tap(find(list, K.string.loadMoreReplies().replaceFirstChar { it.uppercase() }))
        waitFor(list, "Thanks")
    }

    /** A comment with a mention picked from the suggestions and a hashtag is sent and shown. */
    @Test
    fun writesCommentWithMentionAndHashtag() {
        val details = openPost(thread(), postId)
        val field = details.findViewById<MentionsEditText>(R.id.post_view_comment)!!
        field.requestFocus()
        field.setText("Hello @$quentin")
        // The cursor is moved to the end, so the mention being typed is the word at the cursor
        // that the suggestions react to.
        field.setSelection(field.length())
        TestApp.waitUntil(what = "mention suggestions") { shadowOf(TestApp.app).latestPopupWindow?.isShowing == true }
        val suggestions = shadowOf(TestApp.app).latestPopupWindow.contentView as ListView
        TestApp.waitUntil(what = "Quentin suggested") { suggestions.adapter.count > 0 }
        // A null view is enough, because the list's item listener is called with the position.
        suggestions.performItemClick(null, 0, 0)
        field.append("at the #lake")
        tap(details.findViewById(R.id.send))
        // The picked suggestion replaces "@name" with the bare name and a trailing space, so the
        // appended words follow after one space.
        waitFor(details.findViewById(R.id.feeds)!!, "Hello $quentin at the #lake")
        val sent = comments(postId).last()
        // The mention is stored with the commenter's user id.
        assertEquals(listOf(commenter.id), sent["mentions"].asJsonArray.map { it.asJsonObject["mentionId"].asLong })
        // The hashtag is stored by name, without the "#".
        assertEquals(listOf("lake"), sent["hashTags"].asJsonArray.map { it.asJsonObject["name"].asString })
    }

    /** A photo picked in the comment's gallery goes up with the comment; the server serves its bytes back. */
    @Test
    fun writesCommentWithPhoto() {
        val details = openPost(thread(), postId)
        // The photo library is registered after the post is open, just before the gallery is used.
        PhotoLibrary.install()
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        details.findViewById<MentionsEditText>(R.id.post_view_comment)!!.apply { requestFocus(); setText("Look") }
        tap(details.findViewById(R.id.gallery_icon))
        val grid = details.findViewById<RecyclerView>(R.id.gallery_list)!!
        // The test waits for two cells in the grid. The library's one photo is the last cell, and
        // that is the one tapped next.
        TestApp.waitUntil(what = "the photo in the gallery") { (grid.adapter?.itemCount ?: 0) == 2 }
        tap(PostsKit.rows(grid).last())
        tap(details.findViewById(R.id.send))
        // Two top-level comments means the first one plus this new one. Ann's reply is not counted
        // in this list.
        TestApp.waitUntil(what = "the comment with its photo") { comments(postId).size == 2 }
        // The photo's server URL is read from the new comment's single link.
        val url = comments(postId).last()["links"].asJsonArray.single().asJsonObject["url"].asString
        assertTrue(URL(url).readBytes().contentEquals(PhotoLibrary.photo.readBytes()))
    }

    /** A comment's upvote counts on the server; a second tap takes it back. */
    @Test
    fun upvotesComment() {
        val details = openPost(thread(), postId)
        val first = row(waitFor(details.findViewById(R.id.feeds)!!, "First!"))
        tap(first.findViewById(R.id.like_button))
        // Each tap is checked on the server right away, so the count goes from 1 back to 0 across
        // the two taps.
        assertEquals(1, comments(postId).single()["upVoteCount"].asInt)
        tap(first.findViewById(R.id.like_button))
        assertEquals(0, comments(postId).single()["upVoteCount"].asInt)
    }

    /** On her post, Ann reports a commenter (the app says so), then deletes the comment. */
    @Test
    fun reportsCommenterAndDeletesComment() {
        // The viewer here is Ann herself, logged back in, because the delete option is offered on
        // her own post.
        val details = openPost(thread { TestApp.logIn(ann.email!!, "secret12") }, postId)
        val list = details.findViewById<RecyclerView>(R.id.feeds)!!
        row(waitFor(list, "First!")).performLongClick()
        // The reports made while choosing "Report" are collected and given as "user <reported id>
        // by <reporter id>".
        assertEquals(listOf("user ${commenter.id} by ${ann.id}"), reported { choose(K.string.report()) })
        assertTrue(TestApp.shown(K.string.userWasReported(quentin)).isNotEmpty())
        // The confirmation is dismissed before the next long click opens the menu again.
        choose(K.string.ok())
        row(waitFor(list, "First!")).performLongClick()
        choose(K.string.delete())
        // The test waits until the row is gone from the list, then checks that the server no
        // longer has the comment.
        TestApp.waitUntil(what = "the comment to go") { find(list, "First!") == null }
        assertTrue(comments(postId).isEmpty())
    }

    /** Rule: a comment of only spaces is refused with a message, and nothing reaches the server. */
    @Test
    fun blankCommentIsRefused() {
        val details = openPost(thread(), postId)
        // Letting 500 ms pass first lets the bottom bar check run before the field takes focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the page's bottom bar check runs before the focus
        val field = details.findViewById<MentionsEditText>(R.id.post_view_comment)!!
        field.requestFocus()
        field.setText("   ")
        // The send button shows only after the field has slid open, so the tap waits for it.
        TestApp.waitUntil(what = "the send button, shown once the field has slid open") { details.findViewById<View>(R.id.send)!!.isShown }
        tap(details.findViewById(R.id.send))
        TestApp.waitUntil(what = "the message") { TestApp.shown(K.string.errorCommentMinChar()).isNotEmpty() }
        // Only the first comment from the setup is still there.
        assertEquals(1, comments(postId).size)
    }
}
