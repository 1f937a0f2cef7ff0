package com.veltaza.feedc.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.EventsRepository
import com.veltaza.feedc.screens.event_detail.EventDetailFragment
import com.veltaza.feedc.screens.event_list.EventListFragment
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.search.locations.SearchLocationActivity
import com.veltaza.feedc.search.row
import com.veltaza.feedc.search.texts
import com.veltaza.feedc.search.withText
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.view.SearchView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class EventJobsTest {

    // The list's collapsing bar sets its label's width on every layout, which asks for the next one: frames
    // come at the display's pace here (as on a device), not all at once.
    @Before
    fun framesAtTheirPace() = ShadowChoreographer.setPaused(true)

    private val inAnHour get() = System.currentTimeMillis() / 1000 + 3600

    /** Creates an event as the signed-in user through the app's repository and returns it as the server has it. */
    private fun event(place: String, title: String, description: String = "About $title"): JsonObject =
        (JsonUtils.GSON.toJsonTree(EventsRepository.createNewEvent(place, title, description, "", inAnHour, null)!!.blockingGet())
            as JsonObject)["event"].asJsonObject

    private fun stored(id: Long): JsonObject =
        (JsonUtils.GSON.toJsonTree(EventsRepository.getEvent(id)!!.blockingGet()) as JsonObject)["event"].asJsonObject

    /** Starts the app as a push EVENTS_LIST for [place] does, and waits for that city's list. */
    private fun openEventList(place: String): MainActivity {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TestApp.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestApp.app.packageName)
            .putExtra("open", PushOpenType.EVENTS_LIST).putExtra("value_id", place))
        val main = TestApp.next<MainActivity>(30_000)
        TestApp.waitUntil(what = "the event list") { main.eventList()?.adapter?.itemCount ?: 0 > 0 }
        TestApp.settle()
        return main
    }

    private fun MainActivity.eventList(): RecyclerView? =
        supportFragmentManager.fragments.filterIsInstance<EventListFragment>().lastOrNull()?.view?.findViewById(R.id.event_list)

    private fun MainActivity.detail(): EventDetailFragment? =
        supportFragmentManager.fragments.filterIsInstance<EventDetailFragment>().lastOrNull()

    // J71: the events of a city are listed; its title leads to the city search, and a city chosen there lists
    // its own events.
    @Test
    fun theEventsOfACityAreListedAndTheCityChanged() {
        TestApp.reset()
        TestApp.signUp()
        event("city_paris", "Night run")
        event("city_lyon", "Silk market")

        val main = openEventList("city_paris")
        val list = main.eventList()!!
        assertEquals(listOf("Night run"), list.texts(R.id.item_event_title).filter { it != "null" })
        assertEquals("Events in Paris", main.findViewById<TextView>(R.id.event_list_title)!!.text.toString())

        main.findViewById<TextView>(R.id.event_list_title)!!.performClick()
        val search = TestApp.next<SearchLocationActivity>()
        TestApp.settle()
        search.findViewById<SearchView>(R.id.create_location_search)!!.editText.setText("Lyo")
        val places = search.findViewById<RecyclerView>(R.id.create_location_search_list)!!
        TestApp.waitUntil(what = "Lyon among the places") { "Lyon" in places.texts(R.id.title) }
        places.row(R.id.title, "Lyon").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        TestApp.waitUntil(what = "Lyon's events") { "Silk market" in list.texts(R.id.item_event_title) }
        assertEquals("Events in Lyon", main.findViewById<TextView>(R.id.event_list_title)!!.text.toString())
    }

    // J72 + J73: an event of the list opens its page; "interested" there is stored on the server.
    @Test
    fun anEventOpensAndIsMarkedInteresting() {
        TestApp.reset()
        TestApp.signUp()
        val id = event("city_paris", "Night run", "Five km along the river")["id"].asLong

        val main = openEventList("city_paris")
        main.eventList()!!.row(R.id.item_event_title, "Night run").findViewById<android.view.View>(R.id.item_event_card)!!.performClick()
        TestApp.waitUntil(what = "the event page") { main.window.decorView.withText("Five km along the river") != null }

        main.detail()!!.requireView().findViewById<ImageView>(R.id.event_detail_notify)!!.performClick()
        TestApp.settle()
        assertEquals(1, stored(id)["is_following"].asInt)
        main.detail()!!.requireView().findViewById<ImageView>(R.id.event_detail_notify)!!.performClick()
        TestApp.settle()
        assertEquals(0, stored(id)["is_following"].asInt)
    }
}
