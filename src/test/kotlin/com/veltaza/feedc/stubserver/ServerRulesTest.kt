/*
 * Checks the stub server's rules through the app's own repositories rather than its screens:
 * logins, posts with upvotes and comments, and chat over socket.io. Answer collects a reply the
 * way the app's request observers see it. Inbox collects the messages that SocketManager posts to
 * EventBus. TestApp.signUp switches the stored session on every call, so each request after it
 * runs as the last user signed up. The tests order their sign-ups to match.
 */
package com.veltaza.feedc.stubserver

import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.NewMessagesEvent
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.CommentsRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.testing.TestApp
import com.google.gson.JsonObject
import io.reactivex.Single
import io.socket.client.IO
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** A server answer as the app's observers get it: the JSON, or the error's text, code and field. */
class Answer : BaseRequestObserver() {
    /**
     * Stays null until a JSON object arrives; a reply of any other type also leaves it null.
     */
    var json: JsonObject? = null
    /**
     * Holds the error message, code and field, in that order, as the assertions compare them.
     */
    var error: Triple<String?, Int?, String?>? = null
    override fun onRequestSuccess(json: Any) { this.json = json as? JsonObject }
    override fun onRequestError(error: Throwable, code: Int?, errorField: String?) { this.error = Triple(error.message, code, errorField) }
}

/** Asks [request] (Retrofit's Single runs the call as it is subscribed) and returns the answer. */
fun answer(request: Single<Any>?): Answer = Answer().also { request!!.subscribe(it) }

/** The chat messages the app's SocketManager hands on through the EventBus. */
class Inbox {
    /**
     * Copy-on-write, so the test thread can read the list while EventBus appends on the thread
     * that posts the event.
     */
    val messages = CopyOnWriteArrayList<Message>()
    @Subscribe fun on(event: NewMessagesEvent) { messages += event.messages }
}

// The backend stand-in's rules, driven through the app's repositories.
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {

    @Test
    fun aSignedUpAccountLogsInOnlyWithItsPassword() {
        TestApp.reset()
        val email = "vera.${System.nanoTime()}@example.com"
        val user = TestApp.signUp(email = email, password = "secret12")
        // Taken right after sign-up, so the test can show that a login hands out a different
        // token.
        val signUpToken = SharedPreferenceManager.getToken()

        // A wrong password reports code 102 against the password field.
        assertEquals(Triple("Wrong password", 102, "password"), answer(AuthRepository.login(email, "secret21")).error)
        // An unknown address is reported against the email field instead.
        assertEquals("email", answer(AuthRepository.login("x$email", "secret12")).error?.third)
        val login = answer(AuthRepository.login(email, "secret12")).json!!
        assertEquals(user.id, login["user_id"].asLong)
        assertNotEquals(signUpToken, login["token"].asString)
    }

    @Test
    fun anotherUsersUpvoteAndCommentCountOnAPostListedInItsAuthorsFeed() {
        TestApp.reset()
        val ada = TestApp.signUp("Ada")
        // The server's draft reply is turned into a PostModel, so it can be filled in and sent
        // back as a created post.
        val post = JsonUtils.GSON.fromJson(TestApp.json(PostingRepository.createPostDraft().blockingGet()), PostModel::class.java)
        post.text = "<div>Fresh bread on Elm Street</div>"
        PostingRepository.updatePost(post, PostingRepository.PostingStatus.CREATE).blockingGet()

        // From here on the session is Ben's, so the feed read, the upvote and the comment all come
        // from a user other than the author.
        TestApp.signUp("Ben")
        val feed = JsonUtils.GSON.toJsonTree(FeedRepository.getUserFeed(ada.id, true).blockingGet()).asJsonArray
        // Ada's feed holds exactly one post, the one just created.
        assertEquals(listOf(post.id), feed.map { it.asJsonObject["id"].asString })
        FeedRepository.upvotePost(post.id, post.partitionKey).blockingGet()
        CommentsRepository.newComment(post.id!!, "<div>Still warm?</div>", emptyList(), emptyList())!!.blockingGet()

        val seen = JsonUtils.GSON.fromJson(TestApp.json(FeedRepository.getPostDetails(post.id).blockingGet()), PostModel::class.java)
        assertEquals(post.text, seen.text)
        assertEquals(1, seen.upvoteCount)
        // isUpvoted is reported for the viewer, Ben, who has upvoted the post.
        assertTrue(seen.isUpvoted)
        assertEquals(1, seen.commentAmount)
        val comments = JsonUtils.GSON.toJsonTree(CommentsRepository.getCommentList(post.id, 0).blockingGet()).toString()
        assertTrue(comments, comments.contains("Still warm?"))
    }

    @Test
    fun aChatMessageSentByOneSocketClientArrivesAtTheOther() {
        TestApp.reset()
        val ada = TestApp.signUp("Ada")
        // Ada's token is kept before Ben's sign-up replaces the stored one, so her socket can
        // authenticate later.
        val adaToken = SharedPreferenceManager.getToken()
        val ben = TestApp.signUp("Ben")
        // Ben creates the chat with Ada as its member.
        val chatId = answer(ChatRepository.createChat(listOf(ada.id))).json!!["chat_id"].asLong
        // The config carries the socket URL, and the wait covers the request finishing off the
        // main thread.
        ConfigRepository.getConfig(true, null)
        TestApp.waitUntil(what = "the config's socket URL") { SharedPreferenceManager.socketURL != null }

        val adaGot = CopyOnWriteArrayList<JSONObject>()
        val adaSocket = IO.socket(SharedPreferenceManager.socketURL, IO.Options().apply {
            // A connection of its own, separate from the app's SocketManager, which connects as
            // Ben.
            forceNew = true
            query = "user_id=${ada.id}&token=$adaToken"
        })
        adaSocket.on("chat_message") { adaGot += it[0] as JSONObject }
        adaSocket.connect()
        val benInbox = Inbox()
        EventBus.getDefault().register(benInbox)
        try {
            SocketManager.connect()
            // Both sockets must be connected first, or a message sent in the meantime may not
            // arrive.
            TestApp.waitUntil(what = "both sockets") { adaSocket.connected() && SocketManager.getSocket()!!.connected() }
            ChatRepository.sendMessage(TestApp.app, "<div>Hi Ada</div>", "temp-1", chatId)
            TestApp.waitUntil(what = "Ada to get Ben's message") { adaGot.isNotEmpty() }
            // Ada sees Ben's text, his id as the sender and the temp id Ben chose, echoed back.
            assertEquals(listOf("<div>Hi Ada</div>", ben.id, "temp-1"), adaGot[0].run { listOf(getString("message"), getLong("user_id"), getString("temp_id")) })

            // Ada's reply is emitted as a JSON string, which is the event's payload.
            adaSocket.emit("chat_message", JSONObject().put("chat_id", chatId).put("message", "<div>Hi Ben</div>").toString())
            TestApp.waitUntil(what = "Ben to get Ada's reply") { benInbox.messages.any { it.text == "<div>Hi Ben</div>" } }
            // The relayed message names Ada as the sender and gives the chat it belongs to.
            assertEquals(listOf(ada.id, chatId), benInbox.messages.first { it.text == "<div>Hi Ben</div>" }.run { listOf(userID, chatID) })
        } finally {
            // This cleanup runs even when an assertion fails, so the subscriber and both sockets
            // do not outlive the test.
            EventBus.getDefault().unregister(benInbox)
            SocketManager.disconnect()
            adaSocket.disconnect()
        }
    }
}
