/*
 * Checks RealmManager, the on-device store, in one ordered pass. Chats, their users and their
 * messages are saved, queried, partly replaced and finally wiped by logout. The message helper
 * makes rows from user 12 that default to state "sent". What matters is the order of saves:
 * messages saved out of order come back by timestamp, a row saved under a temp id is replaced by
 * the server's copy, and marking failures turns only the row still sending into "failed".
 */
package com.veltaza.feedc.database

import com.veltaza.feedc.database.realm.RealmManager
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.SystemUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    /**
     * A null id stands for a message the server has not confirmed yet; tempId is what links it to
     * the server's copy.
     */
    private fun message(id: Long?, tempId: String, at: Long, text: String, state: String = "sent") =
        Message().apply { this.id = id; this.tempId = tempId; timestamp = at; this.text = text; this.state = state; userID = 12 }

    @Test
    fun aChatWithItsUsersAndMessagesIsStoredAndQueriedUntilLogout() {
        // Clears stored state, so the store starts empty.
        TestApp.reset()
        val db = RealmManager.getInstance(TestApp.app)!!
        val people = listOf("Ada", "Ben").mapIndexed { i, name -> UserModel().apply { id = 12L + i; firstName = name } }
        db.saveChats(listOf(Chat().apply { id = 5; title = "Ada"; type = "1to1"; users = people; unreadMessagesCount = 2 },
            Chat().apply { id = 6; title = "Bakers"; type = "group" }))
        // Saved newest first, yet getMessages(5) must return timestamp 100 before 200; reset =
        // true replaces chat 5's earlier messages.
        db.saveMessages(listOf(message(102, "t2", 200, "second"), message(101, "t1", 100, "first")), 5, reset = true)
        // Chat 6 gets its own message so the later reset of chat 5 can be shown to leave it alone.
        db.saveMessages(listOf(message(301, "t9", 50, "elsewhere")), 6, reset = true)
        // a message being sent is kept under its temp id until the server's copy replaces it
        db.saveNewMessage(message(null, "t3", 300, "third", "sending").apply { chatID = 5 })
        // Same temp id t3, now with server id 103: it replaces the sending row, so chat 5 ends
        // with four messages, not five.
        db.saveNewMessage(message(103, "t3", 300, "third").apply { chatID = 5 })
        db.saveNewMessage(message(null, "t4", 400, "fourth", "sending").apply { chatID = 5 })
        // At this point only t4 is still "sending", so it alone becomes "failed".
        db.notifyMessageSendingFailed()

        assertEquals(listOf(5L, 6L), db.chats.map { it.id })
        assertEquals(listOf("Ada", "1to1", 2), db.getChat(5)!!.run { listOf(title, type, unreadMessagesCount) })
        assertEquals(listOf("Ada", "Ben"), db.getUsersFromChat(5)!!.map { it.firstName })
        assertEquals(listOf("first" to "sent", "second" to "sent", "third" to "sent", "fourth" to "failed"),
            db.getMessages(5).map { it.text to it.state })
        // The failed message keeps its null id and stays last by its timestamp of 400.
        assertEquals(listOf(101L, 102L, 103L, null), db.getMessages(5).map { it.id })

        // reset = true drops every earlier row of chat 5, the failed one included, leaving only
        // "fifth".
        db.saveMessages(listOf(message(104, "t5", 500, "fifth")), 5, reset = true)
        assertEquals(listOf("fifth"), db.getMessages(5).map { it.text })
        assertEquals(listOf("elsewhere"), db.getMessages(6).map { it.text })

        // Logout must empty every table this test filled: chats, messages and chat users.
        SystemUtils.logout(false)
        assertTrue(db.chats.isEmpty() && db.getMessages(6).isEmpty() && db.getUsersFromChat(5)!!.isEmpty())
    }
}
