/*
 * Validates and formats phone numbers for a region code, using a lazily created libphoneval
 * PhoneNumberUtil built from App.appContext. The code "SS" uses a separate nine-digit rule. Both
 * public methods swallow errors: validation returns false, and formatting returns the input or an
 * empty string.
 */
package com.veltaza.feedc.utils

import android.os.Build
import android.telephony.PhoneNumberUtils

import com.ajithvgiri.libphoneval.PhoneNumberUtil
import com.ajithvgiri.libphoneval.Phonenumber
import com.veltaza.feedc.application.App

import kotlin.text.Regex

object PhoneValidator {
    private val phoneNumberUtil by lazy { PhoneNumberUtil.createInstance(App.appContext) }

    private fun checkSouthSudanPhone(phone: CharSequence): Boolean {
        // Only digits and exactly nine of them: 912345678 passes, while +211912345678 and 91 234
        // 5678 fail.
        return phone.matches(Regex("[0-9]+")) && phone.length == 9
    }

    fun validatePhoneNumber(text: CharSequence, countryCode: String): Boolean {
        return try {
            // The match is case-sensitive, so "ss" goes to the library instead.
            if(countryCode == "SS") return checkSouthSudanPhone(text)
            val num: Phonenumber.PhoneNumber = phoneNumberUtil.parse(text, countryCode.toUpperCase())

            phoneNumberUtil.isValidNumber(num)
        } catch (e: Exception) {
            false
        }
    }

    fun formatPhoneNumber(fullNumber: String?, countryCode: String?): String {
        return try {
            // From Lollipop, the platform formatter is used; older devices parse and format in
            // national style with the library.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                PhoneNumberUtils.formatNumber(fullNumber, countryCode)
            else phoneNumberUtil.format(phoneNumberUtil.parse(fullNumber, countryCode?.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        } catch (e: Throwable) {
            // Any Throwable, parse errors included, yields the raw input, or an empty string when
            // it is null.
            fullNumber ?: ""
        }
    }
}
