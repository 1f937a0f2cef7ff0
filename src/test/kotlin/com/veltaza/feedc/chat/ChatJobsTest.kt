/*
 * Drives the chat screens end to end against the test server, with a second connected user on the
 * socket acting as the friend. Each test sets up people and messages through the Chats helpers,
 * opens the real activities and acts through their views. It then checks the screen, what the
 * friend received, or what the server now stores. Replies and socket events arrive asynchronously,
 * so the checks wait through TestApp.waitUntil or settle instead of asserting at once.
 */
package com.veltaza.feedc.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.chat.Chats.friend
import com.veltaza.feedc.chat.Chats.rows
import com.veltaza.feedc.chat.Chats.shownMessages
import com.veltaza.feedc.chat.Chats.texts
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.screens.chat.chat.ChatActivity
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.veltaza.feedc.screens.chat.info.ChatInfoActivity
import com.veltaza.feedc.screens.chat.name.ChatNamePopup
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.options.OptionsPopup
import com.veltaza.feedc.screens.settings.SettingsActivity
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.view.SearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The fixed w360dp-h640dp-xhdpi qualifiers give every test the same screen size, so the lists lay
 * out the same number of rows each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatJobsTest {

    @After
    fun tearDown() {
        // friend is only touched when a test has set it up, so a test that failed before that step
        // does not also fail in tearDown.
        if (Chats.isFriendInitialized()) friend.leave()
    }

    /** The Chats page lists my chat with the friend, with the online mark while the friend is connected. */
    @Test
    fun myChatsAreListed() {
        Chats.meAndFriend("me", "Hi Tess")
        val page = Chats.openMessenger(Chats.openApp())
        val chats = page.findViewById<RecyclerView>(R.id.messenger_chats)!!
        // The chat list fills from the server asynchronously, so the test waits for the friend's
        // row before checking the online mark.
        TestApp.waitUntil(what = "the chat row") { rows(chats).any { "Fred" in texts(it) } }
        // isShown is true only when the mark and all its parents are visible, so this checks the
        // mark is really on screen.
        assertTrue(rows(chats).first { "Fred" in texts(it) }.findViewById<View>(R.id.online)!!.isShown)
    }

    /** Searching the messenger finds people by name. */
    @Test
    fun searchFindsPeople() {
        Chats.meAndFriend(null)
        val page = Chats.openMessenger(Chats.openApp())
        // The search is driven by typing into the SearchView's EditText, and the results list is
        // read right after with no wait.
        page.findViewById<SearchView>(R.id.messenger_search)!!.editText.setText("Fre")
        val results = page.findViewById<RecyclerView>(R.id.messenger_search_results)!!
        // The row found by the friend's user id must show the friend's name and nothing else.
        assertEquals(listOf("Fred"), texts(Chats.rowOf(results, friend.user.id)))
    }

    /** Tapping someone found in the messenger starts a 1:1 chat with them. */
    @Test
    fun oneToOneChatStarts() {
        Chats.meAndFriend(null)
        val page = Chats.openMessenger(Chats.openApp())
        page.findViewById<SearchView>(R.id.messenger_search)!!.editText.setText("Fred")
        val results = page.findViewById<RecyclerView>(R.id.messenger_search_results)!!
        // Clicking a search result should start a ChatActivity; TestApp.next takes the activity
        // that was started.
        Chats.rowOf(results, friend.user.id).performClick()
        val chat = TestApp.next<ChatActivity>()
        TestApp.settle()
        assertEquals("Fred", chat.findViewById<TextView>(R.id.tv_chatFragment_userName)!!.text.toString())
        // The chat id comes from the started intent's chat_id extra; the server's record for it
        // must be of type 1to1 and list the friend among its users.
        val info = Chats.info(chat.intent.getLongExtra("chat_id", 0))
        assertEquals("1to1", info["chat"].asJsonObject["type"].asString)
        assertTrue(info["users"].asJsonArray.any { it.asJsonObject["id"].asLong == friend.user.id })
    }

    /** Two contacts picked in the new-chat sheet and a name make a group, which opens. */
    @Test
    fun groupChatIsCreated() {
        // Only the second part of the pair, the name sheet's view, is needed here.
        val (_, name) = Chats.groupNameSheet()
        name.findViewById<EditText>(R.id.et_inputGroup_groupName)!!.setText("Hikers")
        name.findViewById<View>(R.id.bt_inputGroup_create)!!.performClick()
        val chat = TestApp.next<ChatActivity>()
        TestApp.settle()
        assertEquals("Hikers", chat.findViewById<TextView>(R.id.tv_chatFragment_userName)!!.text.toString())
    }

    /** A conversation shows its last page, the older one on scrolling up, and tells the friend it was read. */
    @Test
    fun conversationShowsHistory() {
        // 35 messages, m1 to m35, so the history is longer than the first page the chat loads.
        val said = (1..35).map { "m$it" }
        val chatId = Chats.meAndFriend("me", *said.toTypedArray())
        val page = Chats.openMessenger(Chats.openApp())
        val chats = page.findViewById<RecyclerView>(R.id.messenger_chats)!!
        TestApp.waitUntil(what = "the chat row") { rows(chats).any { "Fred" in texts(it) } }
        rows(chats).first { "Fred" in texts(it) }.performClick()
        val chat = TestApp.next<ChatActivity>()
        // The chat must first show the newest message, m35, at the front of shownMessages.
        TestApp.waitUntil(what = "the last page") { shownMessages(chat).firstOrNull()?.endsWith("m35") == true }
        // The friend's copy of m35 gives the message's id, and a read receipt for that same id
        // must then reach the friend.
        val lastId = friend.got("chat_message") { it.optString("message") == "m35" }.getLong("id")
        friend.got("read_receipt", "the read receipt") { it.getLong("message_id") == lastId }
        assertEquals(K.string.online(), chat.findViewById<TextView>(R.id.tv_chatFragment_subtitle)!!.text.toString())
        val list = Chats.messageList(chat)
        TestApp.waitUntil(what = "the first page") {
            // The scroll to the last adapter position runs again on each try of the wait, so each
            // newly loaded page is scrolled past until m1 is shown.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            shownMessages(chat).any { it.endsWith(" m1") }
        }
        friend.emit("is_typing", "chat_id" to chatId, "is_typing" to true)
        // 36 rows are the 35 messages plus the typing row that the friend's is_typing event adds.
        TestApp.waitUntil(what = "the typing row") { list.adapter!!.itemCount == 36 }
    }

    /** A message with a mention and a hashtag goes out through the socket, reaches the friend, shows as sent. */
    @Test
    fun textMessageIsSent() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        val field = chat.findViewById<EditText>(R.id.chat_message)!!
        field.requestFocus()
        field.text.append("Hello @Fre")
        var popup: android.widget.PopupWindow? = null
        // The wait ends only when the app's latest popup window is showing and its list has at
        // least one suggestion.
        TestApp.waitUntil(what = "the mention suggestion") { popup = shadowOf(TestApp.app).latestPopupWindow; popup?.isShowing == true && (popup!!.contentView as android.widget.ListView).adapter.count > 0 }
        val suggestions = popup!!.contentView as android.widget.ListView
        // Picks the suggestion whose Mention id equals the friend's user id as a string, not
        // simply the first row.
        val fred = (0 until suggestions.adapter.count).first { (suggestions.adapter.getItem(it) as Mention).id == "${friend.user.id}" }
        suggestions.performItemClick(null, fred, 0)
        Chats.send(chat, "#sunny")
        val got = friend.got("chat_message", "my message") { "#sunny" in it.optString("message") }
        // The sent text must begin with the mention as an anchor tag pointing to user_ and the
        // friend's id, with the friend's name as the link text.
        assertTrue(got.getString("message"), got.getString("message").startsWith("Hello <a href=\"user_${friend.user.id}\">Fred</a>"))
        // The newest row must hold both the hashtag and the sent label before the test ends.
        TestApp.waitUntil(what = "my message as sent") { shownMessages(chat).first().let { "#sunny" in it && K.string.sent() in it } }
    }

    /** Photos picked in the gallery are uploaded to storage and sent to the chat with their address. */
    @Test
    fun photosAreSent() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        // The shadow MimeTypeMap is given the png mapping so a type can be found for the file from
        // its extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val photo = File(TestApp.app.cacheDir, "beach.png")
        // An 8 by 6 bitmap is enough to make a real PNG file, whose bytes are compared after the
        // upload.
        photo.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        chat.findViewById<View>(R.id.attachments)!!.performClick()
        chat.findViewById<View>(R.id.choose_photo)!!.performClick()
        TestApp.settle()
        // The gallery was started for a result; its intent is taken here and answered below with
        // the picked file, as the gallery itself would.
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, pick.intent.component!!.className)
        val picked = arrayListOf(GalleryFile().apply { imageUri = Uri.fromFile(photo) })
        // RESULT_OK together with the SELECTED_MEDIA list is what the chat's result handling reads
        // before uploading and sending.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(GalleryActivity.SELECTED_MEDIA, picked))
        val got = friend.got("chat_message", "the photo") { it.optJSONArray("attachments")?.length() == 1 }
        val attachment = got.getJSONArray("attachments").getJSONObject(0)
        assertEquals("photo", attachment.getString("type"))
        // The attachment's URL is fetched and must return exactly the original file's bytes, so
        // the stored file is the one that was picked.
        val bytes = java.net.URL(attachment.getString("url")).readBytes()
        assertTrue(bytes.contentEquals(photo.readBytes()))
    }

    /** Holding the mic records a voice message; letting go uploads the recording and sends it as audio. */
    @Test
    fun voiceMessageIsSent() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        val mic = chat.findViewById<View>(R.id.recording_view)!!
        mic.performLongClick()
        // Robolectric's MediaRecorder writes nothing: the test plays the microphone and fills the file it was given.
        val screen = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().first()
        // The private audioFile field is read by reflection to learn which file the recorder was
        // given.
        val recording = ChatFragment::class.java.getDeclaredField("audioFile").apply { isAccessible = true }.get(screen) as File
        // 64 bytes counting from 0 to 63 give a known content to compare once the recording has
        // been uploaded.
        recording.writeBytes(ByteArray(64) { it.toByte() })
        val now = SystemClock.uptimeMillis()
        // An ACTION_UP on the mic ends the hold, after which the recording is expected to be
        // uploaded and sent.
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val got = friend.got("chat_message", "the voice message") { it.optJSONArray("attachments")?.length() == 1 }
        val attachment = got.getJSONArray("attachments").getJSONObject(0)
        assertEquals("audio", attachment.getString("type"))
        assertTrue(java.net.URL(attachment.getString("url")).readBytes().contentEquals(ByteArray(64) { it.toByte() }))
    }

    /** My location goes to the chat as a location attachment with my coordinates. */
    @Test
    fun locationIsShared() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        // The network provider is turned on before the app opens, and the location is simulated
        // before the chat opens, so a fix exists when send_location is tapped.
        shadowOf(TestApp.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val main = Chats.openApp()
        val here = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis() }
        shadowOf(TestApp.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
        val chat = Chats.openChat(main, chatId)
        chat.findViewById<View>(R.id.attachments)!!.performClick()
        chat.findViewById<View>(R.id.send_location)!!.performClick()
        val got = friend.got("chat_message", "the location") { it.optJSONArray("attachments")?.length() == 1 }
        val attachment = got.getJSONArray("attachments").getJSONObject(0)
        assertEquals("location", attachment.getString("type"))
        // Only the latitude is compared, to within 1e-9 of the simulated 52.52.
        assertEquals(52.52, attachment.getJSONObject("map").getJSONObject("location").getDouble("lat"), 1e-9)
    }

    /** My message can be copied, edited and unsent from its long-press options. */
    @Test
    fun myMessageIsCopiedEditedAndUnsent() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        Chats.send(chat, "See you at 5")
        val sent = friend.got("chat_message", "my message") { it.optString("message") == "See you at 5" }
        TestApp.waitUntil(what = "my message as sent") { K.string.sent() in shownMessages(chat).first() }
        // mine is a lambda so each use looks up the row at adapter position 0 again; the views can
        // be rebound between the long presses.
        val mine = { rows(Chats.messageList(chat)).first { Chats.messageList(chat).getChildAdapterPosition(it) == 0 } }
        mine().performLongClick()
        Chats.chooseInDialog(K.string.copy())
        val clipboard = TestApp.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must put the plain message text on the system clipboard.
        assertEquals("See you at 5", clipboard.primaryClip!!.getItemAt(0).text.toString())
        mine().performLongClick()
        Chats.chooseInDialog(K.string.edit())
        val field = chat.findViewById<EditText>(R.id.chat_message)!!
        assertEquals("See you at 5", field.text.toString())
        field.setText("See you at 6")
        // Sending while editing must emit edit_message for the same message id rather than a new
        // chat_message.
        chat.findViewById<View>(R.id.iv_send)!!.performClick()
        friend.got("edit_message", "the edit") { it.getLong("message_id") == sent.getLong("id") && it.getString("message") == "See you at 6" }
        TestApp.waitUntil(what = "the edit shown") { "See you at 6" in shownMessages(chat).first() }
        mine().performLongClick()
        Chats.chooseInDialog(K.string.unsend())
        // Unsend must emit remove_message for the original id; the wait below then checks that no
        // row still shows the text.
        friend.got("remove_message", "the removal") { it.getLong("message_id") == sent.getLong("id") }
        TestApp.waitUntil(what = "the message gone") { shownMessages(chat).none { "See you" in it } }
    }

    /** A message request from someone I don't follow is accepted from the chat; blocking closes it. */
    @Test
    fun messageRequestIsAcceptedOrBlocked() {
        val chatId = Chats.meAndFriend("friend", "Hi, it's Fred")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        // The request row starts with the sender's name followed by the wantsToChat text.
        TestApp.waitUntil(what = "the request") { shownMessages(chat).first().startsWith("Fred " + K.string.wantsToChat()) }
        Chats.tapText(Chats.messageList(chat), K.string.chat())
        TestApp.waitUntil(what = "the request gone") { shownMessages(chat).none { K.string.wantsToChat() in it } }
        // Accepting through the row's chat button must clear should_accept on the server.
        assertEquals(0, Chats.info(chatId)["chat"].asJsonObject["should_accept"].asInt)

        // A second chat from the friend is used for blocking, so the chat already accepted above
        // is left as it is.
        val other = Chats.meAndFriend("friend", "Buy my stuff")
        val spam = Chats.openChat(Chats.openApp(), other)
        TestApp.waitUntil(what = "the request") { shownMessages(spam).first().startsWith("Fred") }
        Chats.tapText(Chats.messageList(spam), K.string.block())
        // Blocking is expected to close the chat screen, and the server to mark the chat
        // is_blocked.
        TestApp.waitUntil(what = "the chat closed") { spam.isFinishing }
        assertEquals(1, Chats.info(other)["chat"].asJsonObject["is_blocked"].asInt)
    }

    /** The chat's header opens its details, where muting is saved for the chat. */
    @Test
    fun chatDetailsAndSettings() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        val chat = Chats.openChat(Chats.openApp(), chatId)
        // Tapping the toolbar is what opens ChatInfoActivity.
        chat.findViewById<View>(R.id.toolbar)!!.performClick()
        val info = TestApp.next<ChatInfoActivity>()
        TestApp.settle()
        assertEquals("Fred", info.findViewById<TextView>(R.id.chat_info_name)!!.text.toString())
        info.findViewById<CompoundButton>(R.id.chat_info__mute)!!.performClick()
        TestApp.settle()
        // The mute switch must be stored on the server for this chat as 1.
        assertEquals(1, Chats.info(chatId)["chat"].asJsonObject["mute"].asInt)
    }

    /** The owner renames the group and removes a member from its details. */
    @Test
    fun groupIsManaged() {
        Chats.meAndFriend(null)
        val gina = TestApp.signUp("Gina")
        // logInAgain follows the second user's sign-up so that the group is created from the
        // test's own account.
        Chats.logInAgain()
        val groupId = Chats.newChat(friend.user.id, gina.id, name = "Hikers")
        val main = Chats.openApp()
        // Opens the group's details directly; false is passed as navigateToChatInfo's second
        // argument.
        NavigationManager.getInstance(main).navigateToChatInfo(groupId, false)
        val info = TestApp.next<ChatInfoActivity>()
        TestApp.settle()
        info.findViewById<View>(R.id.chat_info_edit)!!.performClick()
        // Edit mode is turned on first, and the status view then opens the ChatNamePopup sheet.
        info.findViewById<View>(R.id.chat_info_status)!!.performClick()
        TestApp.settle()
        val name = Chats.sheet<ChatNamePopup>(info).requireView()
        name.findViewById<EditText>(R.id.et_inputGroup_groupName)!!.setText("Climbers")
        name.findViewById<View>(R.id.bt_inputGroup_create)!!.performClick()
        TestApp.settle()
        assertEquals("Climbers", info.findViewById<TextView>(R.id.chat_info_name)!!.text.toString())
        // The new name is shown on screen at once, but reaches the server asynchronously, so that
        // part is waited for.
        TestApp.waitUntil(what = "the new name on the server") { Chats.info(groupId)["chat"].asJsonObject["name"].asString == "Climbers" }
        // chat_info_edit is tapped again before a member's delete button is used.
        info.findViewById<View>(R.id.chat_info_edit)!!.performClick()
        val members = info.findViewById<RecyclerView>(R.id.rv_group_members)!!
        rows(members).first { "Gina" in texts(it) }.findViewById<View>(R.id.delete)!!.performClick()
        TestApp.waitUntil(what = "Gina removed") { Chats.info(groupId)["users"].asJsonArray.none { it.asJsonObject["id"].asLong == gina.id } }
    }

    /** A chat's long-press options delete it from my list; a favourite's remove button unfavourites it. */
    @Test
    fun chatIsDeletedAndFavouriteRemoved() {
        val chatId = Chats.meAndFriend("me", "Hi Tess")
        // blockingGet runs the settings call on the test thread to read the help centre chat's id,
        // which is the favourite removed at the end.
        val helpId = JsonUtils.GSON.toJsonTree(com.veltaza.feedc.repository.SettingsRepository.getHelpCenterChatID()!!.blockingGet()).asJsonObject["chat_id"].asLong
        val main = Chats.openApp()
        val page = Chats.openMessenger(main)
        val chats = page.findViewById<RecyclerView>(R.id.messenger_chats)!!
        val favorites = page.findViewById<RecyclerView>(R.id.messenger_favorites)!!
        TestApp.waitUntil(what = "the chat and the favourite") { rows(chats).any { "Fred" in texts(it) } && rows(favorites).isNotEmpty() }
        rows(chats).first { "Fred" in texts(it) }.performLongClick()
        TestApp.settle()
        Chats.tapText(Chats.sheet<OptionsPopup>(main).requireView(), K.string.delete())
        TestApp.waitUntil(what = "the chat gone") { rows(chats).none { "Fred" in texts(it) } }
        // Deleting hides the chat from my list; the server still knows the chat, but its record no
        // longer has last_message_id.
        assertFalse(Chats.info(chatId)["chat"].asJsonObject.has("last_message_id"))
        // The long press on the favourite comes before the remove_favorite button is tapped.
        rows(favorites).first().performLongClick()
        TestApp.settle()
        rows(favorites).first().findViewById<View>(R.id.remove_favorite)!!.performClick()
        TestApp.waitUntil(what = "the favourite gone") { favorites.adapter!!.itemCount == 0 }
        // The chat list is fetched again until the help centre chat is gone from the server's
        // favorites.
        TestApp.waitUntil(what = "the favourite gone on the server") {
            JsonUtils.GSON.toJsonTree(ChatRepository.fetchChats()!!.blockingGet()).asJsonObject["favorites"].asJsonArray.none { it.asJsonObject["id"].asLong == helpId }
        }
    }

    /** Settings → Help center opens the support chat, where a message reaches the help centre. */
    @Test
    fun helpCentreIsContacted() {
        Chats.meAndFriend(null)
        val main = Chats.openApp()
        NavigationManager.getInstance(main).navigateToSettings()
        val settings = TestApp.next<SettingsActivity>()
        TestApp.settle()
        // The help centre button is expected to open a ChatActivity directly.
        settings.findViewById<View>(R.id.help_center_button)!!.performClick()
        val chat = TestApp.next<ChatActivity>()
        TestApp.settle()
        Chats.send(chat, "My photos don't load")
        TestApp.waitUntil(what = "my message as sent") { K.string.sent() in shownMessages(chat).first() }
        val chatId = chat.intent.getLongExtra("chat_id", 0)
        // The chat that was opened must have the user with id 1 among its members.
        assertTrue(Chats.info(chatId)["users"].asJsonArray.any { it.asJsonObject["id"].asLong == 1L })
    }
}
