/*
 * Logs in through the login screen against the test server and checks the outcome. account resets
 * the app and signs up an account with known credentials; logIn goes from the guest welcome screen
 * through Sign in, fills both fields, presses log in and returns the login activity so a test can
 * read its error field. Each test then waits for the next activity or for an error to show.
 */
package com.veltaza.feedc.start

import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.screens.login.LoginActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.reset_password.password.PasswordActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Log in: the session and the main screen, the server's field error, a temporary password to change.
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun logIn(login: String, password: String): LoginActivity {
        guestAtWelcome()
        TestApp.tap("Sign in")
        val screen = TestApp.next<LoginActivity>()
        type(R.id.login_email, login)
        type(R.id.login_password, password)
        press(R.id.log_in)
        return screen
    }

    private fun account(email: String, password: String) {
        TestApp.reset()
        TestApp.signUp(email = email, password = password)
    }

    @Test
    fun loggingInWithEmailOpensTheAppSignedIn() {
        // nanoTime keeps the address unused on the shared server.
        val email = "lena.${System.nanoTime()}@example.com"
        account(email, "secret12")
        logIn(email, "secret12")
        TestApp.next<MainActivity>()
        // The online session and the stored user's email show the login took effect.
        assertTrue(SharedPreferenceManager.isOnline)
        assertEquals(email, SharedPreferenceManager.userModel?.email)
    }

    @Test
    fun aWrongPasswordIsShownOnThePasswordField() {
        val email = "omar.${System.nanoTime()}@example.com"
        account(email, "secret12")
        val screen = logIn(email, "wrong-one")
        val error = screen.findViewById<TextView>(R.id.login_password_error)!!
        // The server's error arrives asynchronously, so the test waits for the field error to be
        // shown.
        TestApp.waitUntil(what = "the password error") { error.isShown }
        assertEquals("Wrong password", error.text.toString())
        // A failed login must leave the app offline.
        assertTrue(!SharedPreferenceManager.isOnline)
    }

    @Test
    fun aTemporaryPasswordFromAPhoneResetMustBeChangedAfterLoggingIn() {
        TestApp.reset()
        // A fresh number each run: %05d pads nanoTime mod 100000 to five digits, so 42 becomes
        // 00042.
        val phone = "+44 7700 9%05d".format(System.nanoTime() % 100000)
        // The test expects the last four digits of the number to be accepted as the code, for both
        // registration and the reset.
        val code = phone.takeLast(4)
        fun requestId(reply: Any) = TestApp.json(reply)["request_id"].asString
        // sendPhone's reply gives the request_id that, with the code, completes the registration;
        // the resulting session is passed to keepSession.
        TestApp.keepSession(AuthRepository.registerWithPhoneCode("Ida", null, "secret12", requestId(AuthRepository.sendPhone(phone)!!.blockingGet()), code).blockingGet())
        // Restoring by phone and confirming with the same code is expected to return a temporary
        // password as current_password.
        val reset = TestApp.json(AuthRepository.confirmRestorePasswordWithCode(requestId(AuthRepository.restorePasswordWithPhone(phone)!!.blockingGet()), code)!!.blockingGet())
        logIn(phone, reset["current_password"].asString)
        // Logging in with the temporary password is expected to open PasswordActivity instead of
        // the main screen.
        TestApp.next<PasswordActivity>()
    }
}
