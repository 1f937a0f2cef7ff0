/*
 * Covers the ways in from the guest welcome screen, checking each against the stub server and the
 * stored session. The email, phone and Facebook paths all end on LinkLocationFragment inside
 * SignUpActivity with SharedPreferenceManager.isOnline set. The wrong-code and taken-email cases
 * stay on their form and read an error view instead. toSmsCode and enterCode split the phone path,
 * so the good code and the bad code share every step before the code.
 */
package com.veltaza.feedc.start

import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.feed.FeedScreens
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.posts.PostsKit
import android.widget.TextView
import com.veltaza.feedc.screens.settings.phone_number.SmsConfirmationFragment
import com.veltaza.feedc.screens.signup.SignUpActivity
import com.veltaza.feedc.utils.view.SmsCodeView
import com.veltaza.feedc.screens.signup.location.LinkLocationFragment
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Browse as a guest and be asked to sign in, sign up with email, with phone, continue with Facebook.
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    @Test
    fun aGuestSeesHomesPostsAndIsAskedToSignInAndOfferedTheWaysIn() {
        TestApp.reset()
        // The account and its post are made before guestAtWelcome resets the device again, so the
        // post stays on the server for the guest to see.
        TestApp.signUp()
        FeedScreens.liveIn("city_london")
        FeedScreens.post("Open to guests")
        guestAtWelcome()
        // Each of the three entry labels must be on a visible text view of the welcome screen.
        listOf("Sign in", "Sign up", "Continue with Facebook").forEach { assertTrue(it, TestApp.shown(it).isNotEmpty()) }
        // finishTop closes the welcome screen and returns to the activity below, whose window must
        // then show the post.
        PostsKit.waitFor(TestApp.finishTop().window.decorView, "Open to guests")
    }

    @Test
    fun signingUpWithEmailStoresTheSessionAndGoesOnToTheHomeCity() {
        // There is no separate reset here, because guestAtWelcome starts the app from a fresh
        // install.
        guestAtWelcome()
        TestApp.tap("Sign up")
        val signUp = TestApp.next<SignUpActivity>()
        TestApp.tap("Use email instead")
        type(R.id.create_account_first_name, "Nora Quill")
        type(R.id.create_account_password, "secret12")
        type(R.id.create_account_email, "nora.${System.nanoTime()}@example.com")
        TestApp.tap("Next")
        TestApp.waitUntil(what = "the home city step") { signUp.navigationController?.currentFrag is LinkLocationFragment }
        // Sign-up has already stored the session by the time the home city step appears.
        assertTrue(SharedPreferenceManager.isOnline)
        assertEquals("Nora Quill", ConfigManager.userModel?.firstName)
    }

    private fun toSmsCode(phone: String): SignUpActivity {
        guestAtWelcome()
        TestApp.tap("Sign up")
        val signUp = TestApp.next<SignUpActivity>()
        type(R.id.create_account_first_name, "Pim Vos")
        type(R.id.create_account_password, "secret12")
        type(R.id.create_account_phone, phone)
        TestApp.tap("Next")
        TestApp.waitUntil(what = "the SMS code step") { signUp.navigationController?.currentFrag is SmsConfirmationFragment }
        return signUp
    }

    /**
     * Reads from the top activity, since the code view sits in a fragment of whichever screen is
     * on top.
     */
    private fun enterCode(code: String) {
        TestApp.top.findViewById<SmsCodeView>(R.id.sms_code)!!.firstDigitField.setText(code)
        TestApp.tap("Confirm")
    }

    @Test
    fun signingUpWithPhoneConfirmsTheSmsCodeAndGoesOnToTheHomeCity() {
        // A tail of 0042 gives 6502530042, and its last four digits, 0042, are the code that
        // succeeds.
        val phone = "650253%04d".format(System.nanoTime() % 10000)
        val signUp = toSmsCode(phone)
        enterCode(phone.takeLast(4))
        TestApp.waitUntil(what = "the home city step") { signUp.navigationController?.currentFrag is LinkLocationFragment }
        assertTrue(SharedPreferenceManager.isOnline)
        // The stored phone carries the +1 prefix, which the form does not ask for.
        assertEquals("+1$phone", ConfigManager.userModel?.phone)
    }

    @Test
    fun aWrongSmsCodeIsShownOnTheCodeField() {
        val phone = "650254%04d".format(System.nanoTime() % 10000)
        toSmsCode(phone)
        // Any code other than the last four digits must fail. For 6502540000, which ends in 0000,
        // the test sends 1111; otherwise it sends 0000.
        enterCode(if (phone.endsWith("0000")) "1111" else "0000")
        val error = TestApp.top.findViewById<TextView>(R.id.confirmation_error)!!
        TestApp.waitUntil(what = "the code error") { error.isShown }
        assertTrue(error.text.isNotEmpty())
        // A wrong code leaves no session.
        assertTrue(!SharedPreferenceManager.isOnline)
    }

    @Test
    fun continuingWithFacebookRegistersAndGoesOnToTheHomeCity() {
        guestAtWelcome()
        TestApp.tap("Continue with Facebook")
        val signUp = TestApp.next<SignUpActivity>()
        TestApp.waitUntil(what = "the home city step") { signUp.navigationController?.currentFrag is LinkLocationFragment }
        assertTrue(SharedPreferenceManager.isOnline)
        // The Facebook path stores its login type on the user model kept by ConfigManager.
        assertEquals("facebook", ConfigManager.userModel?.loginType)
    }

    @Test
    fun aTakenEmailIsShownOnTheEmailFieldAsItIsTyped() {
        val email = "taken.${System.nanoTime()}@example.com"
        TestApp.reset()
        TestApp.signUp(email = email)
        guestAtWelcome()
        TestApp.tap("Sign up")
        TestApp.next<SignUpActivity>()
        TestApp.tap("Use email instead")
        // There is no Next tap, so the error must appear from the typed email alone.
        type(R.id.create_account_email, email)
        val error = TestApp.top.findViewById<TextView>(R.id.create_account_input_type_error)!!
        TestApp.waitUntil(what = "the email error") { error.isShown }
        assertEquals("This email is already taken", error.text.toString())
    }
}
