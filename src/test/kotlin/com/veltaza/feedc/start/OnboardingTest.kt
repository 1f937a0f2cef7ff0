/*
 * Drives the sign-up flow's home city step against the stub server that TestApp keeps for the
 * sandbox. Each test first uses newAccountAtHomeCity to sign one account up on the server and then
 * reset the device through guestAtWelcome. That account then exists only as a person to suggest,
 * while the device goes on as a new Facebook sign-up. The city comes either from a simulated
 * location fix or from the search screen. Each path must reach PersonalizeFollowersFragment before
 * me() reads the server's copy of the user.
 */
package com.veltaza.feedc.start

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.signup.SignUpActivity
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersFragment
import com.veltaza.feedc.screens.signup.location.LinkLocationFragment
import com.veltaza.feedc.screens.signup.search.RegisterSearchLocationActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Set my home city from the current location or a search, follow suggested people.
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    /** Someone to suggest, then a new Facebook account at the home city step. */
    private fun newAccountAtHomeCity(suggested: String): SignUpActivity {
        // Clears the device before the server-side sign-up. guestAtWelcome below starts with
        // another reset, which drops this account's session but leaves the account on the server.
        TestApp.reset()
        TestApp.signUp(firstName = suggested)
        guestAtWelcome()
        TestApp.tap("Continue with Facebook")
        val signUp = TestApp.next<SignUpActivity>()
        // The step is a fragment inside SignUpActivity, so the test polls the activity's
        // navigation controller instead of waiting for a new activity.
        TestApp.waitUntil(what = "the home city step") { signUp.navigationController?.currentFrag is LinkLocationFragment }
        return signUp
    }

    /** The phone finds itself in Tbilisi when asked. */
    private fun useCurrentLocationInTbilisi(signUp: SignUpActivity) {
        val device = shadowOf(TestApp.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Turns the network provider on before the tap, so it is already enabled when the app asks
        // for a fix.
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        TestApp.tap("Use my current location")
        // The tap triggers the location permission request, and answerPermissions waits for it, so
        // the fix is simulated only after permission is granted.
        TestApp.answerPermissions(allow = true)
        device.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 41.7151; longitude = 44.8271 })
        TestApp.waitUntil(what = "the suggested people") { signUp.navigationController?.currentFrag is PersonalizeFollowersFragment }
    }

    /**
     * Reads the signed-in user back from the server, with credentials and device info appended as
     * the app does, and blocks until the reply. The place the flow set sits under user.place.
     */
    private fun me() = TestApp.json(NetworkManager.getInstance().getUser(JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())).blockingGet())["user"].asJsonObject

    @Test
    fun theCurrentLocationSetsTheHomeCityAndLeadsToSuggestedPeople() {
        val signUp = newAccountAtHomeCity("Vera Tamm")
        useCurrentLocationInTbilisi(signUp)
        assertEquals("city_tbilisi", me()["place"].asJsonObject["id"].asString)
    }

    @Test
    fun followingASuggestedPersonThenDoneOpensTheApp() {
        // The nanoTime suffix, 0 to 99999, keeps the name apart from suggested people that earlier
        // tests left on the shared server.
        val name = "Kai ${System.nanoTime() % 100000}"
        val signUp = newAccountAtHomeCity(name)
        useCurrentLocationInTbilisi(signUp)
        val list = signUp.findViewById<RecyclerView>(R.id.personalize_followers)!!
        TestApp.waitUntil(what = "$name in the list") {
            // When the name is not yet bound, each poll scrolls by half the list's height, since
            // the RecyclerView only has views for rows on screen.
            TestApp.shown(name).isNotEmpty().also { if (!it) list.scrollBy(0, list.height / 2) }
        }
        // Walks up from the matching text view through its parents to the first one holding a
        // follow button, which is that person's row.
        val row = generateSequence(TestApp.shown(name).first()) { it.parent as? View }.first { it.findViewById<View>(R.id.follow_button) != null }
        row.findViewById<View>(R.id.follow_button)!!.performClick()
        TestApp.settle()
        TestApp.tap("Done")
        TestApp.next<MainActivity>()
        // Fetches the new user's following list. Matching the quoted name checks for an exact JSON
        // string, not a longer name that contains it.
        val following = TestApp.json(UsersRepository.getFollowList(SharedPreferenceManager.userId, "following", null).blockingGet())["users"].asJsonArray
        assertTrue(following.toString(), following.toString().contains("\"$name\""))
    }

    @Test
    fun aSearchedCitySetsTheHomeCity() {
        val signUp = newAccountAtHomeCity("Lev Orr")
        TestApp.tap("Choose location")
        val search = TestApp.next<RegisterSearchLocationActivity>()
        type(R.id.register_search, "Tbil")
        TestApp.tap("Tbilisi")
        TestApp.waitUntil(what = "the search to close") { search.isFinishing }
        TestApp.finishTop()
        TestApp.waitUntil(what = "the suggested people") { signUp.navigationController?.currentFrag is PersonalizeFollowersFragment }
        assertEquals("city_tbilisi", me()["place"].asJsonObject["id"].asString)
    }
}
