/*
 * Checks what a first launch does before any sign-in. It covers the guest session with the
 * server's config and texts, recovery from a server that is down, and the language choice that
 * opens the main screen. start() resets the device and launches the manifest's launcher activity.
 */
package com.veltaza.feedc.start

import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.splash.ConnectionErrorActivity
import com.veltaza.feedc.screens.splash.OnBoardingActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Start the app, choose the app language on first launch.
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartOpensAGuestSessionWithTheServersConfigAndAsksForTheLanguage() {
        TestApp.start()
        TestApp.next<OnBoardingActivity>()
        // A guest session is stored with a negative user id.
        assertTrue(SharedPreferenceManager.userId < 0)
        assertEquals(1, SharedPreferenceManager.configVersion)
        assertTrue(SharedPreferenceManager.localizableFile!!.has("letsGetStarted"))
    }

    @Test
    fun aDownServerShowsTheConnectionErrorAndNextRetries() {
        TestApp.reset()
        TestApp.server.setDown(true)
        TestApp.launchApp()
        TestApp.next<ConnectionErrorActivity>()
        TestApp.server.setDown(false)
        // The server is back up before the retry, so the button's new attempt gets through to
        // onboarding.
        TestApp.top.findViewById<android.view.View>(R.id.connection_error_button)!!.performClick()
        TestApp.next<OnBoardingActivity>()
        assertTrue(SharedPreferenceManager.userId < 0)
    }

    @Test
    fun choosingALanguageLoadsItsConfigAndOpensTheApp() {
        TestApp.start()
        TestApp.next<OnBoardingActivity>()
        TestApp.tap("English")
        TestApp.next<MainActivity>()
        assertEquals("en", SharedPreferenceManager.appLanguage)
    }
}
