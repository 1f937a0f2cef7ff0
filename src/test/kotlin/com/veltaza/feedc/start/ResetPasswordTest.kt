/*
 * Walks the forgotten-password flow from the login screen, using accounts made on the server
 * beforehand. toReset takes a fresh guest through Sign in to ResetPasswordActivity. Both the email
 * path and the phone path land on SmsConfirmationFragment inside that activity. The phone path
 * then goes through a resend, the code and PasswordActivity. It ends by logging in with the new
 * password through the repository.
 */
package com.veltaza.feedc.start

import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.screens.login.LoginActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.reset_password.ResetPasswordActivity
import com.veltaza.feedc.screens.reset_password.password.PasswordActivity
import com.veltaza.feedc.screens.settings.phone_number.SmsConfirmationFragment
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.view.SmsCodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Reset a forgotten password by email, or by phone with an SMS code and a new password.
@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {

    private fun toReset(): ResetPasswordActivity {
        guestAtWelcome()
        TestApp.tap("Sign in")
        TestApp.next<LoginActivity>()
        TestApp.tap("Forgot password?")
        // The type argument comes from the return type, so next() checks that
        // ResetPasswordActivity is what opened.
        return TestApp.next()
    }

    private fun waitForCodeScreen(screen: ResetPasswordActivity) =
        TestApp.waitUntil(what = "the confirmation step") { screen.navigationController?.currentFrag is SmsConfirmationFragment }

    @Test
    fun resettingByEmailSendsTheLinkAndSaysWhereTo() {
        val email = "ruth.${System.nanoTime()}@example.com"
        TestApp.reset()
        TestApp.signUp(email = email)
        val screen = toReset()
        TestApp.tap("Use email instead")
        type(R.id.email, email)
        TestApp.tap("Confirm with email")
        // On the email path, the confirmation step shows the address in the view that otherwise
        // holds the number.
        waitForCodeScreen(screen)
        assertEquals(email, screen.findViewById<TextView>(R.id.number)!!.text.toString())
        TestApp.tap("Done")
        TestApp.next<MainActivity>()
    }

    @Test
    fun resettingByPhoneConfirmsTheCodeAndSetsANewPassword() {
        // Ten digits with a nanoTime tail: a tail of 1234 gives 6502551234, whose last four digits
        // serve as the code here.
        val phone = "650255%04d".format(System.nanoTime() % 10000)
        TestApp.reset()
        // The account is made by phone directly on the server: first send the number, then
        // register with the request id and the last four digits as the code.
        val requestId = TestApp.json(AuthRepository.sendPhone("+1 $phone")!!.blockingGet())["request_id"].asString
        AuthRepository.registerWithPhoneCode("Ugo", null, "secret12", requestId, phone.takeLast(4)).blockingGet()
        val screen = toReset()
        type(R.id.phone, phone)
        TestApp.tap("Confirm with SMS code")
        waitForCodeScreen(screen)
        // Once the 60 s countdown ends, a resent code comes back and frees the screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        TestApp.tap("Resend code")
        // The screen is untouchable while a request runs. The wait ends when FLAG_NOT_TOUCHABLE is
        // clear again, since the infix and binds before the comparison.
        TestApp.waitUntil(what = "the resent code") { screen.window.attributes.flags and FLAG_NOT_TOUCHABLE == 0 }
        // The whole code is set on the first digit field in one go.
        screen.findViewById<SmsCodeView>(R.id.sms_code)!!.firstDigitField.setText(phone.takeLast(4))
        TestApp.tap("Confirm")
        TestApp.next<PasswordActivity>()
        type(R.id.password, "fresh-pass1")
        type(R.id.repeat_password, "fresh-pass1")
        TestApp.tap("Reset password")
        TestApp.next<MainActivity>()
        assertTrue(SharedPreferenceManager.isOnline)
        // The login spells the number as +1 without the space used when it was sent, and it must
        // still match.
        val login = TestApp.json(AuthRepository.login("+1$phone", "fresh-pass1")!!.blockingGet())
        assertEquals(0, login["should_change_password"].asInt)
    }
}
