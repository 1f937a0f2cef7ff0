package com.veltaza.feedc.start

import android.view.View
import android.widget.EditText
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.splash.OnBoardingActivity
import com.veltaza.feedc.screens.welcome.WelcomeActivity
import com.veltaza.feedc.testing.TestApp

// The user's first steps, shared by this area's tests.

/** A fresh install: the language is chosen, the location request denied, and "Sign in" tapped on the popup. */
fun guestAtWelcome(): WelcomeActivity {
    TestApp.start()
    TestApp.next<OnBoardingActivity>()
    TestApp.tap("English")
    TestApp.next<MainActivity>()
    TestApp.answerPermissions(allow = false)
    TestApp.tap("Sign in")
    return TestApp.next()
}

fun type(id: Int, text: String) = TestApp.top.findViewById<EditText>(id)!!.setText(text)

fun press(id: Int) = TestApp.top.findViewById<View>(id)!!.performClick()
