package com.veltaza.feedc.chat

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.chat.Chats.friend
import com.veltaza.feedc.chat.Chats.rows
import com.veltaza.feedc.chat.Chats.shownMessages
import com.veltaza.feedc.chat.Chats.texts
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.chat.createchat.CreateChatPopup
import com.veltaza.feedc.screens.chat.name.ChatNamePopup
import com.veltaza.feedc.testing.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatRulesTest {

    @After
    fun tearDown() {
        if (Chats.isFriendInitialized()) friend.leave()
    }

    /** A group needs a name: Done on an empty name says so and creates nothing. */
    @Test
    fun groupWithoutNameIsRefused() {
        val (main, name) = Chats.groupNameSheet()
        name.findViewById<View>(R.id.bt_inputGroup_create)!!.performClick()
        TestApp.settle()
        assertTrue(K.string.editGroupName() in texts(main.window.decorView))
        assertTrue(name.isShown)
        val chats = JsonUtils.GSON.toJsonTree(ChatRepository.fetchChats()!!.blockingGet()).asJsonObject
        assertEquals(0, chats["chats"].asJsonArray.size())
    }

    /** A chat the server won't open (I'm not in it) shows the server's message; OK leaves the chat. */
    @Test
    fun chatThatCannotBeOpenedShowsTheServersMessage() {
        Chats.meAndFriend(null)
        val main = Chats.openApp()
        val chat = Chats.openChat(main, 999)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This chat is not available", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.settle()
        assertTrue(chat.isFinishing)
    }

    /** When the friend reads my message, it shows as read. */
    @Test
    fun myMessageShowsReadOnceTheFriendReadsIt() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        Chats.send(chat, "Coffee?")
        val sent = friend.got("chat_message", "my message") { it.optString("message") == "Coffee?" }
        TestApp.waitUntil(what = "my message as sent") { K.string.sent() in shownMessages(chat).first() }
        friend.emit("read_receipt", "chat_id" to chatId, "message_id" to sent.getLong("id"))
        TestApp.waitUntil(what = "my message as read") { K.string.read() in shownMessages(chat).first() }
    }
}
