package com.veltaza.feedc.posts

import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.posts.PostsKit.choose
import com.veltaza.feedc.posts.PostsKit.fetch
import com.veltaza.feedc.posts.PostsKit.openPost
import com.veltaza.feedc.posts.PostsKit.publish
import com.veltaza.feedc.posts.PostsKit.startAs
import com.veltaza.feedc.posts.PostsKit.tap
import com.veltaza.feedc.posts.PostsKit.texts
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostDetailsTest {

    /**
     * The post, then "Similar posts" with a post that shares its hashtag (and not one that doesn't; Ann never
     * opened the app, so she has no home city that would make all her posts similar).
     */
    @Test
    fun opensPostWithSimilarPosts() {
        TestApp.reset()
        TestApp.signUp(firstName = "Ann")
        val id = publish("Harbour walk", "Morning by the sea #harbour").id!!
        publish("Harbour market", "Fish and bread #harbour")
        publish("Mountain hike", "Snow #alps")
        val shown = texts(openPost(startAs { TestApp.signUp(firstName = "Bob") }, id).findViewById(R.id.feeds)!!)
        assertTrue(shown.toString(), shown.containsAll(listOf("Harbour walk", "Morning by the sea #harbour", K.string.similarPosts(), "Harbour market")))
        assertFalse(shown.toString(), "Mountain hike" in shown)
    }

    /** Another user's upvote shows and counts on the server; a second tap takes it back. */
    @Test
    fun upvotesAndTakesBack() {
        TestApp.reset()
        TestApp.signUp(firstName = "Ann")
        val id = publish("Sunset", "Red sky").id!!
        val details = openPost(startAs { TestApp.signUp(firstName = "Bob") }, id)
        val count = details.findViewById<TextView>(R.id.like_count_scrollable)!!
        tap(details.findViewById(R.id.like_scrollable))
        assertEquals("1", count.text.toString())
        assertEquals(1, fetch(id)["upvoteCount"].asInt)
        assertTrue(fetch(id)["isUpvoted"].asBoolean)
        tap(details.findViewById(R.id.like_scrollable))
        assertEquals("", count.text.toString())
        assertEquals(0, fetch(id)["upvoteCount"].asInt)
    }

    /** Rule: a post its author removed can't be opened: the server's message shows, and "Cancel" closes the screen. */
    @Test
    fun removedPostSaysSoAndCloses() {
        TestApp.reset()
        TestApp.signUp(firstName = "Ann")
        val post = publish("Gone", "Soon")
        FeedRepository.deletePost(post.id, post.partitionKey).blockingGet()
        val details = openPost(startAs { TestApp.signUp(firstName = "Bob") }, post.id)
        TestApp.waitUntil(what = "the message") { TestApp.shown("This post was removed").isNotEmpty() }
        choose(K.string.cancel())
        TestApp.waitUntil(what = "the screen to close") { details.isFinishing }
    }

    /** Rule: another user's post offers reporting it, never editing or deleting it. */
    @Test
    fun othersPostOffersNoEditOrDelete() {
        TestApp.reset()
        TestApp.signUp(firstName = "Ann")
        val id = publish("Sunset", "Red sky").id!!
        val details = openPost(startAs { TestApp.signUp(firstName = "Bob") }, id)
        tap(details.findViewById(R.id.options))
        TestApp.waitUntil(what = "the options") { TestApp.shown(K.string.reportPost()).isNotEmpty() }
        assertTrue(TestApp.shown(K.string.editPost()).isEmpty() && TestApp.shown(K.string.delete()).isEmpty())
    }
}
