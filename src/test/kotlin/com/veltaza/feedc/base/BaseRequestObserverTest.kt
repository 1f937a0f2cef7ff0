/*
 * Sends real requests to the test server and checks how BaseRequestObserver reports failures. The
 * first test uses a token the server rejects. It expects the error callback to run while the user
 * is still online, and the session to be cleared and the app restarted at the splash screen
 * afterwards. The second test expects an HTTP failure to keep its status, and a refused connection
 * to become the no-internet message with no code.
 */
package com.veltaza.feedc.base

import android.content.Intent
import com.veltaza.feedc.application.K
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.screens.splash.SplashActivity
import com.veltaza.feedc.stubserver.answer
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

// Field errors (code and field of {"complete":0,...}) are checked with the login in stubserver/ServerRulesTest.
@RunWith(RobolectricTestRunner::class)
class BaseRequestObserverTest {

    @Test
    fun aSessionTheServerRejectsIsLoggedOutAfterTheErrorIsReportedAndTheAppRestarts() {
        TestApp.reset()
        TestApp.signUp()
        SharedPreferenceManager.setToken("expired")
        var reported: Triple<Int?, String?, Boolean>? = null
        ConfigRepository.requestUserInfo(object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) = Unit
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // Records isOnline at the moment of the callback, so together with the later
                // assertFalse this shows the logout happens after onRequestError, not before.
                reported = Triple(code, error.message, SharedPreferenceManager.isOnline)
            }
        })
        TestApp.waitUntil(what = "the error") { reported != null }
        assertEquals(Triple(111, "Your session has expired, please sign in again", true), reported)
        assertFalse(SharedPreferenceManager.isOnline)
        assertEquals(0L, SharedPreferenceManager.userId)
        val restart = TestApp.nextIntent()
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        // The restart intent must clear the task, so no screen from the ended session is left
        // under the splash.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun anHttpErrorKeepsItsStatusAndAFailedConnectionSaysThereIsNoInternet() {
        TestApp.reset()
        TestApp.server.setDown(true)
        val down = answer(AuthRepository.anonimLogin()).error!!
        assertEquals(503, down.second)
        // The status must also lead the message text, so 503 appears both as the code and as "HTTP
        // 503" at the start of the message.
        assertTrue(down.first, down.first!!.startsWith("HTTP 503"))

        // ServerSocket(0) gets a free port and closes it again at once, so nothing is listening
        // there and the connection is refused.
        SharedPreferenceManager.serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        NetworkManager.clearNetwork()
        try {
            assertEquals(Triple(K.string.errorNoInternetSubtitle(), null, null), answer(AuthRepository.anonimLogin()).error)
        } finally {
            SharedPreferenceManager.serverUrl = TestApp.url
            NetworkManager.clearNetwork()
        }
    }
}
