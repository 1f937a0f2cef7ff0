/*
 * Robolectric test of SmsCodeView. Setting "1234" into the first digit field, as a paste would,
 * must read back through getCode() and reach the after-text-changed listener, and clearInput()
 * must empty the code.
 */
package com.veltaza.feedc.utils.view

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The code SmsConfirmationFragment sends (J: phone confirmation): four digits, one per box.
@RunWith(RobolectricTestRunner::class)
class SmsCodeViewTest {

    @Test
    fun thePastedCodeIsSpreadOverTheBoxesAndReadBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SmsCodeView(activity)
        val typed = mutableListOf<String>()
        view.setAfterTextChangedListener(object : SearchView.AfterTextChangedListener {
            override fun doAfterTextChanged(text: String) {
                typed.add(text)
            }
        })

        view.firstDigitField.setText("1234")

        assertEquals("1234", view.getCode())
        // The last callback carries the whole code, not only its final digit.
        assertEquals("1234", typed.last())

        view.clearInput()
        assertEquals("", view.getCode())
    }
}
