/*
 * Lets the user request a password reset by phone or by email, switching between the two by
 * sliding the inputs sideways. The current mode is held in inputType, and the main button checks
 * the matching input and passes it to ResetPasswordPresenter. The view callbacks
 * navigateToLinkConfirmation and navigateToPhoneConfirmation then push SmsConfirmationFragment in
 * link or phone-code mode. The country picker keeps the dial-code label current, and the label's
 * text is put in front of the typed number before it is checked.
 */
package com.veltaza.feedc.screens.reset_password

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.core.util.PatternsCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.models.enums.SignupInputType
import com.veltaza.feedc.screens.settings.phone_number.SmsConfirmationFragment
import com.veltaza.feedc.screens.settings.phone_number.SmsConfirmationFragment.SmsConfirmationType
import com.veltaza.feedc.utils.PhoneValidator
import com.rilixtech.Country
import com.rilixtech.CountryCodePicker
import kotlinx.android.synthetic.main.screen_reset_password.*

class ResetPasswordFragment : BaseFragment<BaseActivity<*>, ResetPasswordPresenter>(), ResetPasswordView, CountryCodePicker.OnCountryChangeListener {
    override fun getLayoutResource() = R.layout.screen_reset_password
    // Starts as PHONE to match initTextFieldsRemote, which moves the email field off-screen.
    private var inputType = SignupInputType.PHONE

    override fun initTextFieldsRemote() {
        reset_password_title?.text = K.string.baseSignigFlowForgotPassword()
        reset_password_subtitle?.text = K.string.willReceiveRecoveryCode()
        reset_password_contact_support?.text = K.string.contactSupport()
        reset_password_for_information?.text = K.string.forMoreInformation()
        reset_password?.text = K.string.confirmWithSmsCode()
        reset_password?.isClickEnabled = true
        email?.hint = K.string.email()
        phone?.hint = K.string.phone()
        // Moves the email field one screen width to the right so that only the phone input shows;
        // showInputType slides it back to x = 0.
        email?.x = getScreenWidth().toFloat()
        input_type_button?.text = K.string.userEmailInstead().underlineText()
        picker?.keyboardAutoPopOnSearch = false
        picker?.setOnCountryChangeListener(this)
        phone?.setText("")
        code?.text = picker?.selectedCountryCodeWithPlus
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is created before super.onViewCreated; with no context it stays null, and
        // the presenter calls below do nothing.
        presenter = context?.let { ResetPasswordPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        back?.setOnClickListener { parentActivity?.onBackPressed() }
        reset_password?.isClickEnabled = true
        input_type_button?.setOnClickListener {
            if (inputType == SignupInputType.PHONE) showInputType(SignupInputType.EMAIL) else showInputType(SignupInputType.PHONE)
        }

        code?.setOnClickListener {
            // Forwards a tap on the dial-code label to the picker's inner click_consumer_rly view,
            // so the label acts like the picker itself.
            picker?.findViewById<RelativeLayout>(R.id.click_consumer_rly)?.callOnClick()
        }

        reset_password?.setOnClickListener {
            if (inputType == SignupInputType.EMAIL) {
                val email = email?.text?.toString()
                // matches needs the whole text to fit the email pattern, not just part of it.
                if (email == null || !email.matches(PatternsCompat.AUTOLINK_EMAIL_ADDRESS.toRegex())) {
                    showError(K.string.errorEmailInvalid())
                } else{
                    presenter?.sendEmailForReset(email)
                }
            } else if (inputType == SignupInputType.PHONE) {
                val countryCode = picker?.selectedCountryNameCode
                val code = code?.text?.toString()
                // Label "+1" and typed "5551234567" give "+15551234567".
                val phone = code + phone?.text?.toString()
                // The picker must have a non-empty country for PhoneValidator to check the number
                // against; only a number that passes is formatted and sent.
                if (countryCode == null || countryCode.isEmpty() || phone.isEmpty() || !PhoneValidator.validatePhoneNumber(phone, countryCode)) {
                    showError(K.string.enterValidPhone())
                } else {
                    presenter?.sendPhoneForReset(PhoneValidator.formatPhoneNumber(phone, countryCode))
                }
            }
        }

        reset_password_contact_support?.setOnClickListener {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToFeedcEmail()
            }
        }

        // While the keyboard is shown the button spans the full width without rounded corners
        parentActivity?.setKeyboardListener { visible ->
            if(visible){
                reset_password?.activetDrawable = ColorDrawable(resources.getColor(R.color.primaryButton))
                // Zero side margins let the flat button touch both screen edges; the third value,
                // 32, is the same in both states.
                reset_password?.setMarginsDp(0f, 0f, 32f, 0f)
            } else{
                reset_password?.activetDrawable = resources.getDrawableByID(R.drawable.round_corners_75_primary_button)
                reset_password?.setMarginsDp(24f, 24f, 32f, 24f)
            }
        }
    }

    override fun showLoader() {
        // The button's own loader runs before the base loader, and hideLoader keeps the same
        // order.
        reset_password?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        reset_password?.hideLoader()
        super.hideLoader()
    }

    private fun showInputType(input: SignupInputType) {
        // inputType changes before any view update, so a click during the 300 ms slide already
        // uses the new mode.
        inputType = input
        parentActivity?.hideSoftKeyboard()
        if(inputType == SignupInputType.EMAIL){
            reset_password?.text = K.string.confirmWithEmail()
            reset_password_subtitle?.text = K.string.willReceiveRecoveryLink()
            input_type_button?.text = K.string.userPhoneInstead().underlineText()
            // The phone group slides one screen width left while email slides to x = 0; the else
            // branch reverses both moves.
            phone_input?.animate()?.x(-getScreenWidth().toFloat())?.setDuration(300)?.start()
            email?.animate()?.x(0f)?.setDuration(300)?.start()
        } else{
            reset_password?.text = K.string.confirmWithSmsCode()
            reset_password_subtitle?.text = K.string.willReceiveRecoveryCode()
            input_type_button?.text = K.string.userEmailInstead().underlineText()
            phone_input?.animate()?.x(0f)?.setDuration(300)?.start()
            email?.animate()?.x(getScreenWidth().toFloat())?.setDuration(300)?.start()
        }
    }

    override fun onCountrySelected(selectedCountry: Country?) {
        // The label's text, not the picker, is what the phone branch puts in front of the number.
        code?.text = picker?.selectedCountryCodeWithPlus
    }

    override fun navigateToLinkConfirmation(emailText: String) {
        // Link mode gets only the email text, in the last position, and null for every other
        // argument.
        parentActivity?.pushFragment(SmsConfirmationFragment.newInstance(SmsConfirmationType.FORGOT_PASSWORD_LINK, null, null, null, null, null, emailText))
    }

    override fun navigateToPhoneConfirmation(phone: String, verifyRequestId: String?) {
        // Phone-code mode gets the formatted number and the request id, which may be null.
        parentActivity?.pushFragment(SmsConfirmationFragment.newInstance(SmsConfirmationType.FORGOT_PASSWORD_PHONE, phone, verifyRequestId))
    }
}
