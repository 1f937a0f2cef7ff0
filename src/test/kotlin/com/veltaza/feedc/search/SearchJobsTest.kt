/*
 * Exercises the search tab against the test server: the recent-searches list (paging, removing
 * one, clearing all) and a live people search that opens a profile. Each test resets the app,
 * signs up, opens bottom tab 1 with openTab and then polls the views with TestApp.waitUntil,
 * because the lists fill asynchronously. storedRecents reads the server's copy of the recent
 * searches, so each UI step is checked both on screen and where it is stored.
 */
package com.veltaza.feedc.search

import android.view.View
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.google.gson.JsonObject
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedActivity
import com.veltaza.feedc.screens.search.main.SearchFragment
import com.veltaza.feedc.screens.search.pages.SearchPageFragment
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    /**
     * Turns the recent-search reply back into a JSON tree and counts the results array nested in
     * the first element of the top-level results array.
     */
    private fun storedRecents(): Int = (JsonUtils.GSON.toJsonTree(SearchRepository.recentSearch(null).blockingGet()) as JsonObject)
        .getAsJsonArray("results")[0].asJsonObject.getAsJsonArray("results").size()

    // The recent searches page in 20 at a time; one is removed with its cross, all with "clear all".
    @Test
    fun recentSearchesPageRemoveOneAndClearAll() {
        TestApp.reset()
        TestApp.signUp()
        (1..21).forEach { SearchRepository.addToRecentSearch("query $it", "text")!!.blockingGet() }

        val main = openTab(1)
        val list = main.findViewById<RecyclerView>(R.id.recent_search_list)!!
        // 21 searches are stored, so a first page of 20 leaves one for the second page; the
        // newest, query 21, is expected at the top.
        TestApp.waitUntil(what = "the first page") { list.adapter?.itemCount == 20 }
        assertEquals("query 21", list.texts(R.id.title).first())

        // Scrolling to the last loaded row is what loads the second page, bringing the count from
        // 20 to 21.
        list.scrollToPosition(19)
        TestApp.waitUntil(what = "the second page") { list.adapter?.itemCount == 21 }

        // getChildAt counts attached rows, not adapter positions, so the list is scrolled back
        // before the first child's cross is tapped.
        list.scrollToPosition(0)
        TestApp.settle()
        list.getChildAt(0).findViewById<ImageView>(R.id.clear)!!.performClick()
        TestApp.settle()
        // 21 minus the removed one: the list and the server are both expected to hold 20.
        assertEquals(20, list.adapter?.itemCount)
        assertEquals(20, storedRecents())

        // Clear all asks for confirmation, answered with the positive button of the latest
        // AlertDialog.
        main.findViewById<TextView>(R.id.clear_recent_search)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.settle()
        assertEquals(0, list.adapter?.itemCount)
        // With no rows left, the empty-state view is expected to be visible.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_recent_search)!!.visibility)
        assertEquals(0, storedRecents())
    }

    // Typing in the search box searches the All tab; a person found there opens their profile and is
    // remembered as a recent search.
    @Test
    fun searchFindsAPersonWhoseProfileOpensAndIsRemembered() {
        TestApp.reset()
        val annabel = TestApp.signUp(firstName = "Annabel")
        // The second, unnamed account is the one searching; Annabel is the person to be found.
        TestApp.signUp()

        val main = openTab(1)
        // Only a partial name is typed; the results arrive from the server asynchronously.
        main.findViewById<EditText>(R.id.search)!!.setText("Annab")
        val search = main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        // The All tab is the SearchPageFragment whose TAB_EXTRA argument equals SEARCH_PAGE_TOP;
        // single throws unless exactly one matches.
        val all = search.childFragmentManager.fragments.filterIsInstance<SearchPageFragment>()
            .single { it.requireArguments().getInt(SearchPageFragment.TAB_EXTRA) == SearchPageFragment.SEARCH_PAGE_TOP }
        val results = all.requireView().findViewById<RecyclerView>(R.id.result_list)!!
        TestApp.waitUntil(what = "Annabel among the results") { "Annabel" in results.texts(R.id.title) }

        results.getChildAt(results.texts(R.id.title).indexOf("Annabel")).performClick()
        val profile = shadowOf(TestApp.app).nextStartedActivity
        assertEquals(UserFeedActivity::class.java.name, profile.component?.className)
        // The profile Intent must carry Annabel's id as user_id; 0 is only the default for a
        // missing extra.
        assertEquals(annabel.id, profile.getLongExtra("user_id", 0))
        TestApp.settle()
        // After settling, opening that profile is expected to have stored exactly one recent
        // search.
        assertEquals(1, storedRecents())
    }
}
