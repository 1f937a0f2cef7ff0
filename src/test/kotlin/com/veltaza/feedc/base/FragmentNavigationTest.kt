/*
 * Drives the main screen's per-tab fragment stacks through its navigationController. A fragment
 * pushed on the inbox tab hides that tab's root. Switching tabs shows the other tab's top fragment
 * and keeps the pushed one hidden, and coming back shows it again. Back first pops the pushed
 * fragment, then returns to tab 0 instead of finishing the activity.
 */
package com.veltaza.feedc.base

import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedFragment
import com.veltaza.feedc.screens.unauthorized.UnauthorizedFragment
import com.veltaza.feedc.search.openTab
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// BaseActivity's fragment stacks (the FragNav stand-in) as the main screen uses them.
@RunWith(RobolectricTestRunner::class)
class FragmentNavigationTest {

    @Test
    fun eachTabKeepsItsOwnStackAndBackPopsBeforeGoingHome() {
        TestApp.reset()
        TestApp.signUp()
        val main = openTab(3)
        val nav = main.navigationController!!
        val inbox = nav.currentFrag!!
        val pushed = UnauthorizedFragment.newInstance("Pushed", "over the inbox")
        main.pushFragment(pushed)
        // settle lets the pending fragment transactions run before the stack and the visibility
        // are checked.
        TestApp.settle()
        assertEquals(listOf(inbox, pushed), nav.currentStack)
        assertTrue(pushed.isVisible && inbox.isHidden)

        // Selecting a tab on the bottom TabLayout is how the user switches stacks, and each switch
        // is settled before its checks.
        fun select(tab: Int) = main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(tab)!!.select().also { TestApp.settle() }
        select(0)
        assertTrue(nav.currentFrag is HomeFeedFragment && nav.currentFrag!!.isVisible && pushed.isHidden)
        select(3)
        assertTrue(nav.currentFrag === pushed && pushed.isVisible)

        main.onBackPressed()
        TestApp.settle()
        assertEquals(listOf(inbox), nav.currentStack)
        assertTrue(!pushed.isAdded && inbox.isVisible)
        // At the root of a tab other than home, back moves to tab 0 and leaves the activity
        // running.
        main.onBackPressed()
        TestApp.settle()
        assertEquals(0, nav.currentStackIndex)
        assertFalse(main.isFinishing)
    }
}
