/*
 * Launches the app from the launcher under Robolectric and checks which activity the splash starts
 * next, given what is stored locally and whether the test server answers. Each test first calls
 * TestApp.reset and builds the stored state (a guest user id, a loaded config, an app language, a
 * signed-up account) while the server is up. Only then is the server taken down, so the assertions
 * show what the splash does from stored state alone.
 */
package com.veltaza.feedc.screens.splash

import android.content.Intent
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Where the splash leads on a later start (the first start and the connection error are in start/StartTest).
@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /** A tap on the launcher icon (with [extras], as a push brings them); the name of the screen the splash opens. */
    private fun startLeadsTo(extras: Intent = Intent()): Intent {
        // The extras are copied onto the launcher Intent, so the post_id check below shows whether
        // the splash passes them on to the screen it opens.
        TestApp.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestApp.app.packageName).putExtras(extras))
        return TestApp.nextIntent()
    }

    @Test
    fun withAStoredConfigGuestsAndMembersGetInWithoutWaitingForTheServer() {
        TestApp.reset()
        // The user_id from the anonymous login's reply becomes the stored user id, which makes
        // this start a guest's.
        SharedPreferenceManager.userId = TestApp.json(AuthRepository.anonimLogin().blockingGet())["user_id"].asLong
        ConfigRepository.getConfig(true, null)
        // getConfig is given no observer here, so the test polls until a positive configVersion
        // shows the config was stored before the server goes down.
        TestApp.waitUntil(what = "the config") { SharedPreferenceManager.configVersion > 0 }
        TestApp.server.setDown(true)
        // With a stored config but no app language yet, the guest is expected to reach onboarding
        // even with the server down.
        assertEquals(OnBoardingActivity::class.java.name, startLeadsTo().component?.className)

        // Once a language is stored, the same guest start is expected to go straight to the main
        // screen.
        SharedPreferenceManager.appLanguage = "en"
        assertEquals(MainActivity::class.java.name, startLeadsTo().component?.className)

        // The server is up only for the sign-up and goes down again, so the member's start below
        // also runs without it.
        TestApp.server.setDown(false)
        TestApp.signUp()
        TestApp.server.setDown(true)
        val main = startLeadsTo(Intent().putExtra("post_id", "p7"))
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("p7", main.getStringExtra("post_id"))
    }

    @Test
    fun aMemberWithoutAStoredConfigWaitsForTheAccountAndTheConfig() {
        TestApp.reset()
        TestApp.signUp()
        // Only an account exists here, with no config loaded, so with the server down the splash
        // is expected to show the connection error.
        TestApp.server.setDown(true)
        assertEquals(ConnectionErrorActivity::class.java.name, startLeadsTo().component?.className)

        TestApp.server.setDown(false)
        // With the server back, the same start is expected to load what was missing and end on the
        // main screen with a config version and an online session.
        assertEquals(MainActivity::class.java.name, startLeadsTo().component?.className)
        assertTrue(SharedPreferenceManager.configVersion > 0)
        assertTrue(SharedPreferenceManager.isOnline)
    }
}
