/*
 * Drives the event screens under Robolectric against the stub server. Each test resets, signs up
 * and creates events through EventsRepository, then launches MainActivity as an EVENTS_LIST push
 * for one city. From there it works the list, the event page, the options popup, the place search
 * and the create form. Results are checked on screen with the row, texts and withText helpers, and
 * on the server through the same repository. The private helpers look fragments up again on each
 * call, taking the last one of their type, instead of holding references. Choreographer is paused
 * before every test, so frames arrive at the display's pace.
 */
package com.veltaza.feedc.events

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.veltaza.feedc.models.GalleryFile
import android.webkit.MimeTypeMap
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.new_event.CreateEventActivity
import com.veltaza.feedc.screens.options.OptionsPopup
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

    /**
     * A start time in Unix seconds, one hour ahead, so each created event lies in the future; for
     * example, 1_000_000_000_000 ms gives 1_000_000_000 + 3600.
     */
    private val inAnHour get() = System.currentTimeMillis() / 1000 + 3600

    /** Creates an event as the signed-in user through the app's repository and returns it as the server has it. */
    private fun event(place: String, title: String, description: String = "About $title"): JsonObject =
        (JsonUtils.GSON.toJsonTree(EventsRepository.createNewEvent(place, title, description, "", inAnHour, null)!!.blockingGet())
            as JsonObject)["event"].asJsonObject

    /**
     * Reads the event back from the server as the signed-in user and unwraps its "event" object;
     * used to check is_following and title.
     */
    private fun stored(id: Long): JsonObject =
        (JsonUtils.GSON.toJsonTree(EventsRepository.getEvent(id)!!.blockingGet()) as JsonObject)["event"].asJsonObject

    /** Starts the app as a push EVENTS_LIST for [place] does, and waits for that city's list. */
    private fun openEventList(place: String): MainActivity {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A launcher intent carrying the same "open" and "value_id" extras as the push, with place
        // as the city key, such as "city_rome".
        TestApp.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestApp.app.packageName)
            .putExtra("open", PushOpenType.EVENTS_LIST).putExtra("value_id", place))
        val main = TestApp.next<MainActivity>(30_000)
        // The last list fragment's title starting with "Events in" is the sign that the city's
        // list is shown; the safe calls allow for the fragment or its view not existing yet.
        TestApp.waitUntil(30_000, "the event list") {
            main.supportFragmentManager.fragments.filterIsInstance<EventListFragment>().lastOrNull()?.view
                ?.findViewById<TextView>(R.id.event_list_title)?.text?.startsWith("Events in") == true
        }
        // Lets pending layout and background work finish before the list is touched.
        TestApp.settle()
        return main
    }

    /**
     * Null while no list fragment has a view.
     */
    private fun MainActivity.eventList(): RecyclerView? =
        supportFragmentManager.fragments.filterIsInstance<EventListFragment>().lastOrNull()?.view?.findViewById(R.id.event_list)

    /** The card of the event [title] once the list shows it. */
    private fun MainActivity.eventCard(title: String): View {
        // row() can find the card only once its title is among the list's shown texts.
        TestApp.waitUntil(what = "$title in the list") { title in eventList()!!.texts(R.id.item_event_title) }
        // row picks the list row whose item_event_title reads title; the card inside it is the
        // view that takes the tap.
        return eventList()!!.row(R.id.item_event_title, title).findViewById(R.id.item_event_card)!!
    }

    /**
     * Null once the page is gone, which the delete test waits for.
     */
    private fun MainActivity.detail(): EventDetailFragment? =
        supportFragmentManager.fragments.filterIsInstance<EventDetailFragment>().lastOrNull()

    /** Picks [option] in the event page's options. */
    private fun MainActivity.choose(option: String) {
        // The options icon opens an OptionsPopup fragment, the last of which is searched next.
        detail()!!.requireView().findViewById<ImageView>(R.id.event_detail_options)!!.performClick()
        TestApp.settle()
        // The click goes to the parent of the text labelled option, since that parent is the row
        // that takes the tap.
        supportFragmentManager.fragments.filterIsInstance<OptionsPopup>().last().requireView()
            .withText(option)!!.let { it.parent as View }.performClick()
        TestApp.settle()
    }

    // The events of a city are listed; its title leads to the city search, and a city chosen there lists
    // its own events.
    @Test
    fun theEventsOfACityAreListedAndTheCityChanged() {
        TestApp.reset()
        TestApp.signUp()
        // Two cities with one event each, so one city's list must not show the other's event.
        event("city_rome", "Night run")
        event("city_milan", "Silk market")

        val main = openEventList("city_rome")
        main.eventCard("Night run")
        val list = main.eventList()!!
        // Titles shown as "null" are left out, so only the events' own titles are compared.
        assertEquals(listOf("Night run"), list.texts(R.id.item_event_title).filter { it != "null" })
        // The header shows the city's name for the key city_rome.
        assertEquals("Events in Rome", main.findViewById<TextView>(R.id.event_list_title)!!.text.toString())

        // Tapping the header opens the place search that chooseCity works.
        main.findViewById<TextView>(R.id.event_list_title)!!.performClick()
        chooseCity("Milan")
        // The same list view is read again, now holding Milan's events.
        TestApp.waitUntil(what = "Milan's events") { "Silk market" in list.texts(R.id.item_event_title) }
        assertEquals("Events in Milan", main.findViewById<TextView>(R.id.event_list_title)!!.text.toString())
    }

    // An event of the list opens its page: what, about what, where, and who hosts it.
    @Test
    fun anEventOpensOnItsPage() {
        TestApp.reset()
        // This name is the host the page must show.
        TestApp.signUp("Nina")
        event("city_madrid", "Night run", "Five km along the river")

        val main = openEventList("city_madrid")
        main.eventCard("Night run").performClick()
        // The description appearing anywhere in the window marks the page as loaded.
        TestApp.waitUntil(what = "the event page") { main.window.decorView.withText("Five km along the river") != null }
        val page = main.detail()!!.requireView()
        assertEquals("Night run", page.findViewById<TextView>(R.id.event_detail_name)!!.text.toString())
        assertEquals("Nina", page.findViewById<TextView>(R.id.event_detail_username)!!.text.toString())
        assertEquals("Madrid", page.findViewById<TextView>(R.id.event_detail_location_name)!!.text.toString())
    }

    // "interested" on an event's card is stored on the server, and a second tap takes it back.
    @Test
    fun anEventIsMarkedInteresting() {
        TestApp.reset()
        TestApp.signUp()
        // The id is kept to read the follow state back from the server.
        val id = event("city_munich", "Beer garden")["id"].asLong

        val main = openEventList("city_munich")
        main.eventCard("Beer garden")
        // Looks the row up afresh on each call instead of holding the first view.
        fun notify() = main.eventList()!!.row(R.id.item_event_title, "Beer garden").findViewById<View>(R.id.item_event_notify)!!.performClick()
        notify()
        // is_following becoming 1 on the server is the stored interest.
        TestApp.waitUntil(what = "the interest stored") { stored(id)["is_following"].asInt == 1 }
        // Lets the first tap's work finish before the second tap.
        TestApp.settle()
        notify()
        // The second tap must set the flag back to 0.
        TestApp.waitUntil(what = "the interest taken back") { stored(id)["is_following"].asInt == 0 }
    }

    /** Picks [city] on the place search the top screen opened; it closes and hands the choice back. */
    private fun chooseCity(city: String) {
        // The search screen is the next started activity, opened by the tap made before this call.
        val search = TestApp.next<SearchLocationActivity>()
        TestApp.settle()
        // Typing the city starts the search whose results fill create_location_search_list.
        search.findViewById<SearchView>(R.id.create_location_search)!!.editText.setText(city)
        val places = search.findViewById<RecyclerView>(R.id.create_location_search_list)!!
        TestApp.waitUntil(what = "$city among the places") { city in places.texts(R.id.title) }
        // Tapping the result must set RESULT_OK on the search screen.
        places.row(R.id.title, city).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // The search screen is then closed so its result returns to the screen that opened it.
        TestApp.finishTop()
    }

    // "+" on the list opens the form; a cover from the gallery goes to storage, a place, a date and time, a
    // title, a text and a ticket link make the event, which the list then shows.
    @Test
    fun anEventIsCreated() {
        TestApp.reset()
        TestApp.signUp()
        val main = openEventList("city_lisbon")
        main.findViewById<View>(R.id.add_event_ticker)!!.performClick()
        val form = TestApp.next<CreateEventActivity>()

        // Robolectric's MimeTypeMap knows no extension until told, so the png mapping lets the
        // picked file count as an image.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // The image field opens a list dialog; its item at position 1 starts a screen for a
        // result, whose intent is read below.
        form.findViewById<TextView>(R.id.new_event_image_name)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // An 8x8 PNG in the form's cache serves as the picked cover.
        val cover = File(form.cacheDir, "cover.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The result carries the file as a GalleryFile under GalleryActivity.SELECTED_MEDIA.
        val picked = Intent().putParcelableArrayListExtra(GalleryActivity.SELECTED_MEDIA, arrayListOf(GalleryFile().apply { imageUri = Uri.fromFile(cover) }))
        // Hands that result to the form's own request, as if the started screen had returned it.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        // The field reading "cover.png" marks the upload as done.
        TestApp.waitUntil(what = "the cover uploaded") { form.findViewById<TextView>(R.id.new_event_image_name)!!.text.toString() == "cover.png" }

        form.findViewById<TextView>(R.id.new_event_location_name)!!.performClick()
        chooseCity("Lisbon")

        // Two days ahead at 18:30 local time.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30) }
        form.findViewById<TextView>(R.id.new_event_date)!!.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months are 0-based on both sides, so MONTH passes straight through.
            updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
            // Confirming the date opens the time picker, which becomes the latest dialog after the
            // settle.
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestApp.settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(18, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestApp.settle()
        form.findViewById<EditText>(R.id.new_event_title)!!.setText("Night run")
        form.findViewById<EditText>(R.id.new_event_description)!!.setText("Five km along the river")
        form.findViewById<EditText>(R.id.new_event_ticket)!!.setText("https://tickets.example/run")
        form.findViewById<View>(R.id.new_event_create)!!.performClick()

        // The list shows the new event once the form has been sent.
        TestApp.waitUntil(what = "the new event in the list") { "Night run" in main.eventList()!!.texts(R.id.item_event_title) }
        assertEquals(true, form.isFinishing)
        // single() fails unless Lisbon holds exactly this one event.
        val event = (JsonUtils.GSON.toJsonTree(EventsRepository.getEventList("city_lisbon", null)!!.blockingGet()) as JsonObject)
            .getAsJsonArray("events").single().asJsonObject
        assertEquals("https://tickets.example/run", event["ticket_url"].asString)
        // Compared in whole minutes, because start is in milliseconds with the current seconds,
        // while the event's timestamp is in seconds; 18:30:42 and 18:30:00 both give the same
        // minute.
        assertEquals(start.timeInMillis / 60_000, event["timestamp"].asLong / 60)
        // The stored photo URL must answer with HTTP 200.
        val photo = URL(event["photo"].asString).openConnection() as HttpURLConnection
        assertEquals(200, photo.responseCode)
    }

    // The owner's options on the event page edit it (the form comes filled in) and delete it.
    @Test
    fun myEventIsEditedAndDeleted() {
        TestApp.reset()
        TestApp.signUp()
        val id = event("city_athens", "Night run")["id"].asLong
        val main = openEventList("city_athens")
        main.eventCard("Night run").performClick()
        TestApp.waitUntil(what = "the event page") { main.window.decorView.withText("About Night run") != null }
        // The form is expected to open filled in with the event's data.
        main.choose("Edit event")
        val form = TestApp.next<CreateEventActivity>()
        assertEquals("Night run", form.findViewById<EditText>(R.id.new_event_title)!!.text.toString())
        form.findViewById<EditText>(R.id.new_event_title)!!.setText("Night run, 10 km")
        form.findViewById<View>(R.id.new_event_create)!!.performClick()
        // Saving finishes the form.
        TestApp.waitUntil(what = "the edit saved") { form.isFinishing }
        // The finished form is then removed, so the main screen is on top again.
        TestApp.finishTop()
        // The server must hold the new title.
        assertEquals("Night run, 10 km", stored(id)["title"].asString)
        TestApp.waitUntil(what = "the page updated") { main.window.decorView.withText("Night run, 10 km") != null }

        main.choose("Delete")
        TestApp.waitUntil(what = "the page closed") { main.detail() == null }
        // all() is true once only "null" titles remain, and also when the list has no rows.
        TestApp.waitUntil(what = "the event gone from the list") { main.eventList()!!.texts(R.id.item_event_title).all { it == "null" } }
    }

    // Rule: the form sends nothing while something is missing; a tap on "Create" marks the empty text fields and
    // a ticket that is no link, and typing into a marked field clears its mark.
    @Test
    fun theFormMarksWhatIsMissing() {
        TestApp.reset()
        TestApp.signUp()
        val main = openEventList("city_barcelona")
        main.findViewById<View>(R.id.add_event_ticker)!!.performClick()
        val form = TestApp.next<CreateEventActivity>()
        // Primary is the colour that marks a field.
        val primary = form.getColor(R.color.primary)
        val title = form.findViewById<EditText>(R.id.new_event_title)!!
        val description = form.findViewById<EditText>(R.id.new_event_description)!!
        val ticket = form.findViewById<EditText>(R.id.new_event_ticket)!!
        // Title filled, so it must stay unmarked; description left empty; ticket text that is no
        // link.
        title.setText("Beach volley")
        ticket.setText("tickets please")
        form.findViewById<View>(R.id.new_event_create)!!.performClick()
        TestApp.settle()

        // The empty description is marked through its hint colour, the bad ticket through its text
        // colour.
        assertEquals(primary, description.currentHintTextColor)
        assertEquals(primary, ticket.currentTextColor)
        assertNotEquals(primary, title.currentTextColor)
        assertFalse(form.isFinishing)
        // Nothing was sent, so Barcelona has no events.
        assertEquals(0, (JsonUtils.GSON.toJsonTree(EventsRepository.getEventList("city_barcelona", null)!!.blockingGet()) as JsonObject)
            .getAsJsonArray("events").size())
        description.setText("Two teams of four")
        // Typing alone clears the mark, with no further tap on Create.
        assertNotEquals(primary, description.currentHintTextColor)
    }

    // Error path: saving an edit of an event the server no longer has shows the server's reason; the form stays.
    @Test
    fun anEditOfARemovedEventShowsTheServersReason() {
        TestApp.reset()
        TestApp.signUp()
        val id = event("city_batumi", "Sea swim")["id"].asLong
        val main = openEventList("city_batumi")
        main.eventCard("Sea swim").performClick()
        TestApp.waitUntil(what = "the event page") { main.window.decorView.withText("About Sea swim") != null }
        main.choose("Edit event")
        val form = TestApp.next<CreateEventActivity>()
        // Removed on the server while the form is already open with the event's data.
        EventsRepository.removeEvent(id)!!.blockingGet()

        form.findViewById<View>(R.id.new_event_create)!!.performClick()
        TestApp.waitUntil(what = "the server's reason") { TestApp.shown("This event was removed").isNotEmpty() }
        assertFalse(form.isFinishing)
        // The typed data stays in the form after the refusal.
        assertEquals("Sea swim", form.findViewById<EditText>(R.id.new_event_title)!!.text.toString())
    }
}
