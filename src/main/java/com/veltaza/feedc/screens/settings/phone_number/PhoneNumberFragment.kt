/*
 * Screen for replacing the account phone number: it shows the current number from its arguments,
 * lets the user pick a country, and keeps the confirm button's enabled flag in step with
 * validation. Validation runs after every text change and every country change, on the picker's
 * dial code joined to the typed digits. Confirming shows a loader and passes the formatted number
 * to the presenter. The presenter then calls navigateToSmsCodeConfirmation or showError; each of
 * these paths hides the loader.
 */
package com.veltaza.feedc.screens.settings.phone_number

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.utils.PhoneValidator
import com.rilixtech.Country
import com.rilixtech.CountryCodePicker
import kotlinx.android.synthetic.main.screen_change_phone_number.*

class PhoneNumberFragment : BaseFragment<BaseActivity<*>, PhoneNumberPresenter>(), PhoneNumberView, CountryCodePicker.OnCountryChangeListener {

    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.changeMobileNumber()
        current_number_label?.text = K.string.yourCurrentNumber()
        phone_number?.hint = K.string.enterNewNumber()
        next?.text = K.string.confirm()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no context the presenter stays null, so every presenter call below is skipped and
        // validation falls back to false.
        presenter = context?.let { PhoneNumberPresenter(it, this) }

        super.onViewCreated(view, savedInstanceState)
        // The button still receives taps while this flag is false; the click listener reads it and
        // shows an error instead of sending.
        next?.isClickEnabled = false
        picker?.isKeyboardAutoPopOnSearch = false
        picker?.setOnCountryChangeListener(this)
        current_number_value?.text = arguments?.getString(PHONE_NUMBER_EXTRA)
        code?.text = picker?.selectedCountryCodeWithPlus
        // Tapping the code label opens the picker's country selection
        code?.setOnClickListener { picker?.findViewById<RelativeLayout>(R.id.click_consumer_rly)?.callOnClick() }
        phone_number?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, code "+44" and typed "7700900123" are checked as "+447700900123"
                // against the picker's country name code.
                next?.isClickEnabled = presenter?.isValidPhone(picker?.selectedCountryNameCode, code?.text?.toString() + (phone_number?.text?.toString())) ?: false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        next?.setOnClickListener {
            if (next?.isClickEnabled == true) {
                showLoader()
                // This builds the same string as the validation, so the number sent is the one
                // that was checked; it is then formatted for the selected country.
                val phone = code?.text?.toString() + phone_number?.text?.toString()
                presenter?.sendPhone(PhoneValidator.formatPhoneNumber(phone, picker?.selectedCountryNameCode))
            } else showError(K.string.enterValidPhone())
        }
        back?.setOnClickListener { parentActivity?.onBackPressed() }
    }

    override fun onCountrySelected(selectedCountry: Country?) {
        // Validation runs again here because a number that is valid for one country may not be
        // valid for another.
        code?.text = picker?.selectedCountryCodeWithPlus
        next?.isClickEnabled = presenter?.isValidPhone(picker?.selectedCountryNameCode, code?.text?.toString() + (phone_number?.text?.toString())) ?: false
    }

    override fun navigateToSmsCodeConfirmation(phone: String?, verifyRequestId: String) {
        // The phone passed on is the formatted number the presenter sent, and the request id ties
        // the SMS code to that request.
        parentActivity?.pushFragment(
                SmsConfirmationFragment.newInstance(SmsConfirmationFragment.SmsConfirmationType.CHANGE_PHONE, phone, verifyRequestId),
                R.anim.slide_to_left_in)
    }

    // The loader is hidden first so that the local "enter valid phone" error and request failures
    // both stop the spinner.
    override fun showError(message: String?) {
        hideLoader()
        super.showError(message)
    }

    // This drives both the button's own loader and the base fragment's loader; hideLoader undoes
    // both.
    override fun showLoader() {
        next?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        next?.hideLoader()
        super.hideLoader()
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_change_phone_number

    }

    companion object {
        const val PHONE_NUMBER_EXTRA = "phone_number"
        /**
         * The current number is stored under PHONE_NUMBER_EXTRA and read back in onViewCreated; a
         * null number leaves the label empty.
         */
        fun newInstance(phoneNumber: String?): BaseFragment<*, *> {
            val fragment = PhoneNumberFragment()
            val bundle = Bundle()
            bundle.putString(PHONE_NUMBER_EXTRA, phoneNumber)
            fragment.arguments = bundle
            return fragment
        }
    }
}
