package com.veltaza.feedc.chat

import android.Manifest
import android.app.Activity
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.shadows.ShadowDialog
import com.google.gson.JsonObject
import com.veltaza.feedc.network.parser.JsonUtils
import org.robolectric.Shadows.shadowOf
import android.widget.EditText
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.screens.chat.chat.ChatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.chat.createchat.CreateChatPopup
import com.veltaza.feedc.screens.chat.name.ChatNamePopup
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.notifications.InboxFragment
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.testing.TestApp
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** Chat test helpers: two people (me, on the app, and a friend on a socket of their own) and the way to the screens. */
object Chats {
    const val PASSWORD = "secret12"

    /** Someone else, outside the app: a socket.io client of their own on the stub server, keeping what it receives. */
    class Peer(val user: UserModel, val token: String) {
        val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        val socket: Socket = IO.socket("http://127.0.0.1:${TestApp.server.socketPort()}/",
            IO.Options().apply {
                forceNew = true; query = "user_id=${user.id}&token=$token"
                transports = arrayOf(WebSocket.NAME) // no polling-to-websocket upgrade, during which a relayed event can be lost
            })

        init {
            for (event in listOf("chat_message", "edit_message", "remove_message", "is_typing", "read_receipt", "online")) {
                socket.on(event) { args -> received += event to (args[0] as JSONObject) }
            }
            socket.connect()
            TestApp.waitUntil(what = "${user.firstName}'s socket") { socket.connected() }
            // the server files the socket under its user just after the client sees it connected
            TestApp.waitUntil(what = "${user.firstName} online on the server") {
                TestApp.json(FeedRepository.getUserFeedHeaderProfile(user.id, null).blockingGet())["user"].asJsonObject["is_online"].asInt == 1
            }
        }

        fun emit(event: String, vararg fields: Pair<String, Any?>) {
            socket.emit(event, JSONObject(mapOf(*fields)).toString())
        }

        fun say(chatId: Long, text: String) = emit("chat_message", "chat_id" to chatId, "message" to text, "temp_id" to "p$text")

        fun got(event: String, what: String = event, match: (JSONObject) -> Boolean): JSONObject {
            var hit: JSONObject? = null
            TestApp.waitUntil(what = "${user.firstName} to receive $what") { hit = received.firstOrNull { it.first == event && match(it.second) }?.second; hit != null }
            return hit!!
        }

        fun leave() = socket.disconnect()
    }

    lateinit var me: UserModel
    lateinit var friend: Peer
    fun isFriendInitialized() = ::friend.isInitialized

    /**
     * A fresh install with two accounts: the friend signs up, I sign in on the app, and a 1:1 chat is opened by
     * [startedBy] ("me", "friend" – then it is a message request to me – or null for none), in which the friend
     * says [say]; [asFriend] runs while the friend is signed in. Returns the chat id (0 without one).
     */
    fun meAndFriend(startedBy: String? = "me", vararg say: String, asFriend: () -> Unit = {}): Long {
        TestApp.reset()
        Settings.Secure.putString(TestApp.app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        myEmail = "me${System.nanoTime()}@example.com"
        me = TestApp.signUp("Tess", myEmail, PASSWORD)
        val f = TestApp.signUp("Fred")
        friend = Peer(f, SharedPreferenceManager.getToken()!!)
        asFriend()
        var chatId = if (startedBy == "friend") newChat(me.id) else 0L
        me = TestApp.logIn(myEmail, PASSWORD)
        if (startedBy == "me") chatId = newChat(f.id)
        say.forEach { friend.say(chatId, it) }
        if (say.isNotEmpty()) friend.got("chat_message", "the echo of ${say.last()}") { it.optString("message") == say.last() }
        return chatId
    }

    private var myEmail = ""

    /** Signs me in again after someone else signed up. */
    fun logInAgain() {
        me = TestApp.logIn(myEmail, PASSWORD)
    }

    /** A chat made through the app's repository by whoever is signed in. */
    fun newChat(vararg with: Long?, name: String? = null): Long =
        (JsonUtils.GSON.toJsonTree(ChatRepository.createChat(with.toList(), name)!!.blockingGet()) as JsonObject)["chat_id"].asLong

    /** Me following the friend and Gina, the new-chat sheet from the messenger with both picked: the group-name sheet. */
    fun groupNameSheet(): Pair<MainActivity, View> {
        meAndFriend(null)
        UsersRepository.followUser(friend.user.id)!!.blockingGet()
        val gina = TestApp.signUp("Gina")
        logInAgain()
        UsersRepository.followUser(gina.id)!!.blockingGet()
        val main = openApp()
        pickInNewChat(main, "Fred", "Gina")
        return main to sheet<ChatNamePopup>(main).requireView()
    }

    /** Messenger → new chat: picks the contacts named [names] in the sheet and taps create. */
    fun pickInNewChat(main: MainActivity, vararg names: String) {
        openMessenger(main).findViewById<View>(R.id.messenger_new_chat)!!.performClick()
        TestApp.settle()
        val sheet = sheet<CreateChatPopup>(main).requireView()
        val contacts = sheet.findViewById<RecyclerView>(R.id.userList)!!
        TestApp.waitUntil(what = "the contacts") { rows(contacts).count { texts(it).any { t -> t in names } } == names.size }
        names.forEach { tapText(contacts, it) }
        TestApp.waitUntil(what = "the picked contacts' names") { texts(sheet.findViewById(R.id.selectedUserList)).containsAll(names.toList()) }
        sheet.findViewById<View>(R.id.create)!!.performClick()
        TestApp.settle()
    }

    /** Taps the launcher icon and waits for the main screen. */
    fun openApp(): MainActivity {
        TestApp.launchApp()
        val main = TestApp.next<MainActivity>(30_000)
        TestApp.settle()
        TestApp.awaitAppSocketOnWebsocket()
        return main
    }

    /** Main screen → the inbox tab → its Chats page. */
    fun openMessenger(main: MainActivity): View {
        main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(3)!!.select()
        TestApp.settle()
        val inbox = main.supportFragmentManager.fragments.filterIsInstance<InboxFragment>().single().requireView()
        inbox.findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.select()
        TestApp.settle()
        return inbox.findViewById(R.id.messenger_refresher)!!
    }

    /** Opens the chat as the app does (NavigationManager's intent) and waits for its first page. */
    fun openChat(from: BaseActivity<*>, chatId: Long): ChatActivity {
        NavigationManager.getInstance(from).navigateToChat(chatId, null)
        val chat = TestApp.next<ChatActivity>()
        TestApp.settle()
        return chat
    }

    fun messageList(chat: Activity): RecyclerView = chat.findViewById(R.id.rv_chatFragment_messageList)!!

    /** The texts of the message rows, newest first (the list is drawn bottom-up). */
    fun shownMessages(chat: Activity): List<String> {
        val list = messageList(chat)
        return rows(list).sortedBy { list.getChildAdapterPosition(it) }.map { texts(it).joinToString(" ") }
    }

    /** Types into the message field as the keyboard does and taps send. */
    fun send(chat: Activity, text: String) {
        val field = chat.findViewById<EditText>(R.id.chat_message)!!
        field.requestFocus()
        field.text.append(text)
        TestApp.settle()
        chat.findViewById<View>(R.id.iv_send)!!.performClick()
        TestApp.settle()
    }

    /** What the server holds about a chat, asked through the app's repository as me. */
    fun info(chatId: Long): JsonObject = JsonUtils.GSON.toJsonTree(ChatRepository.getChatInfo(chatId)!!.blockingGet()) as JsonObject

    /** The shown bottom sheet or dialog fragment of type [T]. */
    inline fun <reified T : Fragment> sheet(activity: FragmentActivity): T {
        var found: T? = null
        TestApp.waitUntil(what = T::class.java.simpleName) { found = activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }; found != null }
        return found!!
    }

    /** Taps the item labelled [label] in the open list dialog (DialogsManager.showOptionsAlert). */
    fun chooseInDialog(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        val position = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }
        items.performItemClick(items.adapter.getView(position, null, items), position, position.toLong())
        TestApp.settle()
    }

    /** Taps the view showing exactly [text] under [root] (or its nearest clickable parent). */
    fun tapText(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var v: View? = find(root) ?: throw AssertionError("no \"$text\" shown")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        TestApp.settle()
    }

    /** The row of [list] whose item id is [id], scrolled into view once the list holds it. */
    fun rowOf(list: RecyclerView, id: Long?): View {
        var row: View? = null
        TestApp.waitUntil(what = "the row of $id") {
            val at = (0 until list.adapter!!.itemCount).firstOrNull { list.adapter!!.getItemId(it) == id }
            at?.let { list.scrollToPosition(it) }
            row = at?.let { list.layoutManager!!.findViewByPosition(it) }
            row != null
        }
        return row!!
    }

    /** The texts a view shows, depth first. */
    fun texts(view: View?): List<String> = when {
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The rows a list shows (laid out), as their views. */
    fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }
}
