package com.veltaza.feedc.start

import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.signup.SignUpActivity
import com.veltaza.feedc.screens.signup.location.LinkLocationFragment
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J09 browse as a guest and be asked to sign in, J03 sign up with email.
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    @Test
    fun aGuestIsAskedToSignInAndOfferedTheWaysIn() {
        guestAtWelcome()
        listOf("Sign in", "Sign up", "Continue with Facebook").forEach { assertNotNull(it, TestApp.shown(it)) }
    }

    @Test
    fun signingUpWithEmailStoresTheSessionAndGoesOnToTheHomeCity() {
        guestAtWelcome()
        TestApp.tap("Sign up")
        val signUp = TestApp.next<SignUpActivity>()
        TestApp.tap("Use email instead")
        type(R.id.create_account_first_name, "Nora Quill")
        type(R.id.create_account_password, "secret12")
        type(R.id.create_account_email, "nora.${System.nanoTime()}@example.com")
        TestApp.tap("Next")
        TestApp.waitUntil(what = "the home city step") { signUp.navigationController?.currentFrag is LinkLocationFragment }
        assertTrue(SharedPreferenceManager.isOnline)
        assertEquals("Nora Quill", ConfigManager.userModel?.firstName)
    }
}
