/*
 * Drives the chat rules through the real screens against the stub server. Each test first builds
 * two accounts with Chats.meAndFriend, either directly or through groupNameSheet, then opens the
 * main screen or a chat screen and waits on what the window shows. The friend is a socket.io
 * client held in the shared Chats object, so it outlives a test unless tearDown disconnects it.
 * Setup order matters: meAndFriend signs me in last, so repository calls made after it act as me.
 */
package com.veltaza.feedc.chat

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.chat.Chats.friend
import com.veltaza.feedc.chat.Chats.shownMessages
import com.veltaza.feedc.chat.Chats.texts
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.chat.chat.ChatActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A fixed 360x640 dp xhdpi screen keeps layouts, and so the laid-out rows the tests read, the same
 * on each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatRulesTest {

    @After
    fun tearDown() {
        // friend is lateinit in a singleton, so a test that failed before meAndFriend never set
        // it; without the check this would throw, and with it a set friend's socket is not left
        // connected into the next test.
        if (Chats.isFriendInitialized()) friend.leave()
    }

    /** A group needs a name: Done on an empty name says so and creates nothing. */
    @Test
    fun groupWithoutNameIsRefused() {
        // groupNameSheet leaves me signed in, following Fred and Gina, with both picked and the
        // name sheet up; name is that sheet's root view.
        val (main, name) = Chats.groupNameSheet()
        name.findViewById<View>(R.id.bt_inputGroup_create)!!.performClick()
        TestApp.settle()
        // The refusal is looked for among all shown texts of the main window, not only inside the
        // sheet.
        assertTrue(K.string.editGroupName() in texts(main.window.decorView))
        assertTrue(name.isShown)
        // Asked as me; the response becomes a JSON tree so its "chats" array can be counted
        // without its model type.
        val chats = JsonUtils.GSON.toJsonTree(ChatRepository.fetchChats()!!.blockingGet()).asJsonObject
        assertEquals(0, chats["chats"].asJsonArray.size())
    }

    /** Someone who takes messages from no one can't be written to: the server's refusal shows and no chat opens. */
    @Test
    fun chatWithSomeoneTakingNoMessagesIsRefused() {
        // No chat is made (null); the lambda runs while Fred is signed in, so "nobody" is set on
        // Fred's account.
        Chats.meAndFriend(null) { SettingsRepository.updateChatPermission("nobody")!!.blockingGet() }
        // meAndFriend ends with me signed in, so this follow is mine, as in groupNameSheet before
        // contacts are picked.
        UsersRepository.followUser(friend.user.id)!!.blockingGet()
        val main = Chats.openApp()
        Chats.pickInNewChat(main, "Fred")
        TestApp.waitUntil(what = "the refusal") { "Fred doesn't accept messages from you" in texts(main.window.decorView) }
        // Drains every activity start Robolectric recorded until it returns null; none of them may
        // be the chat screen.
        assertTrue(generateSequence { shadowOf(TestApp.app).nextStartedActivity }.none { it.component?.className == ChatActivity::class.java.name })
    }

    /** A chat the server won't open (I'm not in it) shows the server's message; OK leaves the chat. */
    @Test
    fun chatThatCannotBeOpenedShowsTheServersMessage() {
        // Accounts only, with no chat created, so the chat opened below by id is not one of mine.
        Chats.meAndFriend(null)
        val main = Chats.openApp()
        val chat = Chats.openChat(main, 999)
        // The server's message is expected in the most recent dialog; the cast fails the test if
        // that dialog is of another kind.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This chat is not available", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.settle()
        assertTrue(chat.isFinishing)
    }

    /** When the friend reads my message, it shows as read. */
    @Test
    fun myMessageShowsReadOnceTheFriendReadsIt() {
        // Started by me, with Fred saying "Hi Tess"; meAndFriend returns only after Fred's socket
        // got that line back.
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        Chats.send(chat, "Coffee?")
        // Fred's copy of my message carries the server's id, which the read receipt must name.
        val sent = friend.got("chat_message", "my message") { it.optString("message") == "Coffee?" }
        // shownMessages lists newest first, so first() is the message just sent.
        TestApp.waitUntil(what = "my message as sent") { K.string.sent() in shownMessages(chat).first() }
        friend.emit("read_receipt", "chat_id" to chatId, "message_id" to sent.getLong("id"))
        TestApp.waitUntil(what = "my message as read") { K.string.read() in shownMessages(chat).first() }
    }

    /** Messages are kept on the device: a reopened chat shows them even while the server can't be reached. */
    @Test
    fun reopenedChatShowsKeptMessages() {
        val chatId = Chats.meAndFriend("me", "Hi Tess", "Lunch?")
        val main = Chats.openApp()
        val chat = Chats.openChat(main, chatId)
        TestApp.waitUntil(what = "the history") { shownMessages(chat).any { "Lunch?" in it } }
        // The first chat screen is closed so the second open builds a new one.
        chat.finish()
        TestApp.settle()
        // From here the server is unreachable, so rows can only come from what the device kept.
        TestApp.server.setDown(true)
        val again = Chats.openChat(main, chatId)
        // The shown rows are the assertion message, so a failure prints what was drawn.
        assertTrue(shownMessages(again).toString(), shownMessages(again).any { "Lunch?" in it } && shownMessages(again).any { "Hi Tess" in it })
    }
}
