/*
 * Tests the Activity tab's notifications and the push path: opening a notification's target, its
 * menu actions, the tab badge, and a push handed to PushNotificationService. adaFollowedByBo makes
 * one follow notification for Ada. notificationList returns the tab's list only once a row titled
 * Bo is bound. The push test builds its counts from a chat set up through Chats and a follow, then
 * checks the badge before and after the push.
 */
package com.veltaza.feedc.notifications

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.chat.Chats
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonObject
import com.veltaza.feedc.push_notification.PushNotificationService
import com.veltaza.feedc.repository.EventsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.event_detail.EventDetailFragment
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.options.OptionsPopup
import com.veltaza.feedc.search.openTab
import com.veltaza.feedc.search.row
import com.veltaza.feedc.search.texts
import com.veltaza.feedc.search.withText
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {

    /** Ada signs up, Bo follows her, then Ada is the one signed in: she has one "started following you". */
    private fun adaFollowedByBo(): UserModel {
        TestApp.reset()
        // The address is unique on each run, so the later logIn names exactly this Ada.
        val email = "ada.${System.nanoTime()}@example.com"
        val ada = TestApp.signUp(firstName = "Ada", email = email)
        val bo = TestApp.signUp(firstName = "Bo")
        // Bo is signed in at this point, so this follow is what creates Ada's notification.
        UsersRepository.followUser(ada.id)!!.blockingGet()
        // Logging back in as Ada makes the Activity tab load her notifications.
        TestApp.logIn(email, "secret12")
        return bo
    }

    private fun MainActivity.notificationList(): RecyclerView {
        val list = findViewById<RecyclerView>(R.id.rv_notifications_notificationsList)!!
        // Only the children on screen are checked, and the row is matched by its title, not its
        // position.
        TestApp.waitUntil(what = "Bo's notification") { "Bo" in (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_notificationItem_title)?.text.toString() } }
        return list
    }

    // The Activity tab lists the notifications; tapping "Bo started following you" opens Bo's profile.
    @Test
    fun aNotificationOpensItsTarget() {
        val bo = adaFollowedByBo()
        val list = openTab(3).notificationList()

        list.row(R.id.tv_notificationItem_title, "Bo").performClick()
        // The click starts UserFeedActivity rather than showing a fragment in place; the default
        // of 0 makes a missing user_id extra fail the next check.
        val opened = shadowOf(TestApp.app).nextStartedActivity
        assertEquals(UserFeedActivity::class.java.name, opened.component?.className)
        assertEquals(bo.id, opened.getLongExtra("user_id", 0))
    }

    // The "…" menu of a notification offers its actions; "Follow back" follows and reloads the list with the
    // server's message shown, "Remove" takes the row away.
    @Test
    fun aNotificationsActionsAreDone() {
        adaFollowedByBo()
        val main = openTab(3)
        val list = main.notificationList()

        // Each action reopens the menu; last() takes the newest OptionsPopup, and the row holding
        // the action's label takes the click.
        fun choose(action: String) {
            list.row(R.id.tv_notificationItem_title, "Bo").findViewById<ImageView>(R.id.notification_options)!!.performClick()
            TestApp.settle()
            val options = main.supportFragmentManager.fragments.filterIsInstance<OptionsPopup>().last()
            options.requireView().withText(action)!!.let { it.parent as LinearLayout }.performClick()
            TestApp.settle()
        }
        choose("Follow back")
        // The server's message is searched for in the whole window, wherever it is shown.
        TestApp.waitUntil(what = "the server's message") { main.window.decorView.withText("You follow Bo") != null }

        choose("Remove")
        TestApp.waitUntil(what = "Bo's row to go") { "Bo" !in list.texts(R.id.tv_notificationItem_title) }
    }

    // The Activity tab's badge counts the unread notifications and chat messages from the start; a push handed to
    // the messaging service is shown in the tray and sets the badge to the server's counts (a chat read since then no
    // longer counts); its tap starts the app, which opens the event it names.
    @Test
    fun aPushIsShownCountedAndOpensItsScreen() {
        // The follow adds one notification, so the badge's starting "2" is that follow plus the
        // unread "Hi".
        val chatId = Chats.meAndFriend("me", "Hi") { UsersRepository.followUser(Chats.me.id)!!.blockingGet() }
        val reply = EventsRepository.createNewEvent("city_paris", "Night run", "Five km", "", System.currentTimeMillis() / 1000 + 3600, null)!!.blockingGet()
        // The reply is turned into a JSON tree to read event.id, which the push carries as a
        // string.
        val eventId = (JsonUtils.GSON.toJsonTree(reply) as JsonObject)["event"].asJsonObject["id"].asLong.toString()
        val main = openTab(0)
        val badge = main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(3)!!.customView!!.findViewById<TextView>(R.id.badge)!!
        assertEquals("2", badge.text.toString())
        Chats.openChat(main, chatId)
        // It waits until the friend receives the read receipt, so the server counts the chat as
        // read before the push asks for counts.
        Chats.friend.got("read_receipt", "the read receipt") { it.getLong("chat_id") == chatId }
        // The chat screen is closed, which leaves the main screen and its badge on top.
        TestApp.finishTop()

        val push = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(TestApp.app.packageName)
            .putExtra("title", "Night run").putExtra("body", "starts in an hour")
            .putExtra("open", "event").putExtra("value_id", eventId)
        // Resolving the intent checks that PushNotificationService is declared for this action;
        // the service is then driven directly with the same extras.
        val service = TestApp.app.packageManager.resolveService(push, 0)!!.serviceInfo.name
        assertEquals(PushNotificationService::class.java.name, service)
        Robolectric.buildService(PushNotificationService::class.java, push).create().startCommand(0, 1)
        TestApp.settle()
        // The badge now shows the server's count, 1: the follow, without the chat read since.
        assertEquals("1", badge.text.toString())

        // single() also requires that the push put exactly one notification in the tray.
        val shown = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Night run", shadowOf(shown).contentTitle)
        // Launching the notification's saved intent stands for the user's tap.
        TestApp.launch(shadowOf(shown.contentIntent).savedIntent)
        // The tap starts the app again, so MainActivity is awaited first and the event screen
        // then; both waits allow 30 s.
        TestApp.next<MainActivity>(30_000)
        TestApp.waitUntil(30_000, "the event screen") {
            (TestApp.top as? MainActivity)?.window?.decorView?.withText("Five km") != null
        }
        // The text alone could come from elsewhere, so the event screen's fragment is also
        // required.
        assertNotNull((TestApp.top as MainActivity).supportFragmentManager.fragments.filterIsInstance<EventDetailFragment>().singleOrNull())
    }
}
