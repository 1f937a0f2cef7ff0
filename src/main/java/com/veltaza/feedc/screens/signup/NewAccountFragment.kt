/*
 * Runs a sign-up screen that collects a full name, a password and either a phone number or an
 * email, and checks each field as it is typed, when it loses focus and when the register button is
 * tapped. The presenter comes from the parent activity, and the fragment writes the entered values
 * into it before calling sendPhone or registerWithEmail. The inputType field decides which of the
 * two contact fields counts, and showInputType slides between them. Every check reports through
 * showValidationSuccess or showValidationError, which toggle the error labels and the field
 * borders. onDestroyView clears the values stored on the presenter.
 */
package com.veltaza.feedc.screens.signup

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.RelativeLayout
import androidx.core.util.PatternsCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.isMonotonous
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.removeLastChar
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setMarginsPx
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.enums.FieldErrorType
import com.veltaza.feedc.models.enums.SignupInputType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.utils.PhoneValidator
import com.veltaza.feedc.utils.SystemUtils
import com.rilixtech.Country
import com.rilixtech.CountryCodePicker
import kotlinx.android.synthetic.main.screen_create_account.*

class NewAccountFragment : BaseFragment<SignUpActivity, SignUpPresenter>(), CountryCodePicker.OnCountryChangeListener, View.OnFocusChangeListener {
    // The active contact mode. It starts as PHONE and only showInputType changes it. It decides
    // which contact check runs on submit, on focus change and on leaving a field.
    private var inputType = SignupInputType.PHONE

    override fun getLayoutResource(): Int {
        return R.layout.screen_create_account
    }

    // Fills the hints, title and button texts from K.string. It also registers this fragment as
    // the picker's country listener, so the code label can follow later country changes.
    override fun initTextFieldsRemote() {
        create_account_first_name?.hint = K.string.enterFullName()
        create_account_phone?.hint = K.string.phone()
        create_account_password?.hint = K.string.password()
        create_account_email?.hint = K.string.email()
        // The email field starts off-screen; the phone input is shown first
        create_account_email?.x = screenWidth.toFloat()
        create_account_title?.text = K.string.signUpCreateAccountTitle()
        create_account_input_type_button?.text = K.string.userEmailInstead()?.underlineText()
        picker?.setKeyboardAutoPopOnSearch(false)
        picker?.setOnCountryChangeListener(this)
        create_account_phone?.setText("")
        create_account_register?.text = K.string.next()
        // The code label shows the picker's selected code with a plus sign. The phone checks and
        // the submit step put this text in front of the typed digits.
        create_account_code?.text = picker?.selectedCountryCodeWithPlus
        create_account_register?.setClickEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is the parent activity's instance, so the values written to it on submit
        // are shared with the activity. It stays null when there is no parentActivity.
        presenter = parentActivity?.presenter
        super.onViewCreated(view, savedInstanceState)
        parentActivity?.let {
            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Screen O5 (Register) opened", "Register", null)
        }
        initClicks()
        create_account_email?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The checkEmail call runs only once the whole text matches the email pattern.
                // Partial addresses call nothing and show no error while the user is still typing.
                if (PatternsCompat.AUTOLINK_EMAIL_ADDRESS.matcher(s).matches()) {
                    presenter?.checkEmail(s?.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        create_account_first_name?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Characters that can't be part of a name are rejected right away
                if (!(s != null && s.isNotEmpty() && !s.matches("^[\\p{L} .'-]+$".toRegex()))) {
                    // Valid, non-empty text goes through the full name checks, including length
                    // and the isMonotonous test. Empty text clears the error styling instead of
                    // showing a too-short error.
                    if (s != null && s.isNotEmpty()) {
                        checkFirstNameValidation()
                    } else {
                        showValidationSuccess(FieldErrorType.FIRST_NAME)
                    }
                } else {
                    // For example, typing "3" after "Ann" gives "Ann3", which fails the letters,
                    // space, period, apostrophe and hyphen pattern. The handler vibrates and drops
                    // the last character, which assumes the rejected character was typed at the
                    // end.
                    SystemUtils.vibrate(100)
                    create_account_first_name?.removeLastChar()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        create_account_password?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Same split as the name field: non-empty text is checked against the configured
                // minimum, and empty text only clears the error.
                if (s != null && s.isNotEmpty()) {
                    checkPasswordValidation()
                } else {
                    showValidationSuccess(FieldErrorType.PASSWORD)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        create_account_first_name?.onFocusChangeListener = this
        create_account_password?.onFocusChangeListener = this
        create_account_email?.onFocusChangeListener = this
        create_account_phone?.onFocusChangeListener = this
        // When the listener passes true, the register button gets a flat colour background and
        // zero margins. When it passes false, the button gets the rounded drawable and 24dp
        // margins on every side.
        parentActivity?.setKeyboardListener {
            if (it) {
                create_account_register?.setActivetDrawable(ColorDrawable(resources.getColor(R.color.primaryButton)))
                create_account_register?.setMarginsPx(0, 0, 0, 0)
            } else {
                create_account_register?.setActivetDrawable(resources.getDrawableByID(R.drawable.round_corners_75_primary_button))
                create_account_register?.setMarginsDp(24f, 24f, 24f, 24f)
            }
        }
    }

    private fun initClicks() {
        back?.setOnClickListener {
            parentActivity?.onBackPressed()
        }
        // Any touch on the scroll view hides the keyboard. Returning false leaves the touch
        // unconsumed, so scrolling still works.
        create_account_scroll?.setOnTouchListener { _, _ ->
            parentActivity?.hideSoftKeyboard()
            false
        }
        create_account_register?.setOnClickListener {
            // The && steps short-circuit in order. If the name fails, the password and contact
            // checks do not run, so their error labels are not refreshed on that tap. Because &&
            // binds tighter than ||, only the validator for the active mode runs: the email check
            // in EMAIL mode, the phone check in PHONE mode.
            if (checkFirstNameValidation() && checkPasswordValidation() &&
                    (inputType == SignupInputType.EMAIL && checkEmailValidation() ||
                            inputType == SignupInputType.PHONE && checkPhoneValidation())) {
                showLoader()
                // Builds the full number from the code label text and the typed digits, for
                // example "+1" and "5551234" give "+15551234". PhoneValidator then formats it for
                // the picker's country name code.
                val fullPhone = create_account_code?.text?.toString() + create_account_phone?.text?.toString()
                val formattedPhone = PhoneValidator.formatPhoneNumber(fullPhone, picker?.selectedCountryNameCode)
                presenter?.password = create_account_password?.text?.toString()
                // The email and the formatted phone are both stored, whichever mode is active.
                // Only the branch chosen below sends one of them.
                presenter?.email = create_account_email?.text?.toString()
                // capitalize changes only the first character, so "anna lee" is stored as "Anna
                // lee".
                presenter?.firstName = create_account_first_name?.text?.toString()?.capitalize()
                presenter?.phoneNumber = formattedPhone
                if (inputType == SignupInputType.PHONE) {
                    parentActivity?.let {
                        AnalyticsManager.getInstance(it)?.
                                sendGeneralEvent("Phone number entered", "Register", null)
                    }
                    presenter?.sendPhone(formattedPhone)
                } else {
                    presenter?.registerWithEmail(create_account_email?.text?.toString())
                }
            }
        }
        create_account_input_type_button?.setOnClickListener {
            if (inputType == SignupInputType.PHONE) {
                showInputType(SignupInputType.EMAIL)
            } else {
                showInputType(SignupInputType.PHONE)
            }
        }
        create_account_code?.setOnClickListener {
            // Tapping the code label forwards a click to the picker's click_consumer_rly view, so
            // the label acts as if the picker itself was tapped.
            picker?.findViewById<RelativeLayout>(R.id.click_consumer_rly)?.callOnClick()
        }
        password_visibility?.setOnClickListener {
            // A null transformation means the password is shown in plain text. In that case the
            // tap masks it again and shows the ic_visibility icon. Otherwise the masking is
            // removed.
            if (create_account_password?.transformationMethod == null) {
                create_account_password?.transformationMethod = PasswordTransformationMethod()
                password_visibility?.setImageResource(R.drawable.ic_visibility)
            } else {
                create_account_password?.transformationMethod = null
                password_visibility?.setImageResource(R.drawable.ic_invisibility)
            }
            // Moves the cursor to the end of the text after the transformation changes, using 0
            // when the text is null.
            create_account_password?.setSelection(create_account_password?.text?.length ?: 0)
        }
    }

    // Switches modes by sliding the two contact inputs horizontally by one screen width over 300
    // ms. The inactive input ends up off-screen, to the left for the phone input and to the right
    // for the email field.
    private fun showInputType(input: SignupInputType) {
        inputType = input
        parentActivity?.let { ctx ->
            ctx.hideSoftKeyboard()
        }
        if (inputType == SignupInputType.EMAIL) {
            create_account_input_type_button?.text = K.string.userPhoneInstead()?.underlineText()

            phone_input?.animate()?.x(-screenWidth.toFloat())?.setDuration(300)?.start()
            create_account_email?.animate()?.x(0f)?.setDuration(300)?.start()
        } else {
            create_account_input_type_button?.text = K.string.userEmailInstead()?.underlineText()

            phone_input?.animate()?.x(0f)?.setDuration(300)?.start()
            create_account_email?.animate()?.x(screenWidth.toFloat())?.setDuration(300)?.start()
        }
        // Email and phone share create_account_input_type_error, so both are reset. Otherwise an
        // error from the field being hidden would stay visible under the one being shown.
        showValidationSuccess(FieldErrorType.EMAIL)
        showValidationSuccess(FieldErrorType.PHONE)
    }

    // Keeps the code label in step with the picker, so later phone checks and submits use the new
    // country's code.
    override fun onCountrySelected(selectedCountry: Country?) {
        create_account_code?.text = picker?.selectedCountryCodeWithPlus
    }

    // Stops the button loader before the base class shows the message, so the user can tap
    // register again after a failure.
    override fun showError(message: String?) {
        hideLoader()
        super.showError(message)
    }

    override fun showLoader() {
        create_account_register?.showLoader()
    }

    override fun hideLoader() {
        create_account_register?.hideLoader()
    }

    // Clears every sign-up value on the shared presenter, including lastName, which this fragment
    // never sets. This keeps an earlier attempt's data from remaining on the presenter after the
    // view is gone.
    override fun onDestroyView() {
        presenter?.phoneNumber = null
        presenter?.password = null
        presenter?.firstName = null
        presenter?.email = null
        presenter?.lastName = null
        super.onDestroyView()
    }

    // Gaining focus clears any error and gives the field the bold border. Losing focus runs that
    // field's check. Email and phone react only in their own mode, so the hidden off-screen field
    // never shows an error.
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            when (v) {
                create_account_first_name -> {
                    showValidationSuccess(FieldErrorType.FIRST_NAME)
                }
                create_account_password -> {
                    showValidationSuccess(FieldErrorType.PASSWORD)
                }
                create_account_email -> {
                    if (inputType == SignupInputType.EMAIL)
                        showValidationSuccess(FieldErrorType.EMAIL)
                }
                create_account_phone -> {
                    if (inputType == SignupInputType.PHONE)
                        showValidationSuccess(FieldErrorType.PHONE)
                }
            }
        } else {    //onFocusLost
            when (v) {
                create_account_first_name -> {
                    checkFirstNameValidation()
                }
                create_account_password -> {
                    checkPasswordValidation()
                }
                create_account_email -> {
                    // On leaving a valid email field, the fragment asks the presenter to check the
                    // address as well. An invalid address only shows the local error.
                    if (inputType == SignupInputType.EMAIL && checkEmailValidation())
                        presenter?.checkEmail(create_account_email?.text?.toString())
                }
                create_account_phone -> {
                    if (inputType == SignupInputType.PHONE)
                        checkPhoneValidation()
                }
            }
        }
    }

    // Returns true only when the whole text matches the email pattern. Empty text fails and shows
    // the invalid-email message.
    private fun checkEmailValidation(): Boolean {
        val email = create_account_email?.text?.toString()
        if (email?.isEmpty() == true || !PatternsCompat.AUTOLINK_EMAIL_ADDRESS.matcher(email).matches()) {
            showValidationError(K.string.errorEmailInvalid(), FieldErrorType.EMAIL)
            return false
        }
        showValidationSuccess(FieldErrorType.EMAIL)
        return true
    }

    // Passes only when the picker has a non-empty country name code and PhoneValidator accepts the
    // code plus digits for that country. Every other case, including a missing country, shows the
    // enter-valid-phone error.
    private fun checkPhoneValidation(): Boolean {
        val countryCode = picker?.selectedCountryNameCode
        val fullPhoneNumber = create_account_code?.text?.toString() + create_account_phone?.text?.toString()
        if (countryCode != null && countryCode.isNotEmpty()) {
            if (fullPhoneNumber.isNotEmpty() && PhoneValidator.validatePhoneNumber(fullPhoneNumber, countryCode)) {
                showValidationSuccess(FieldErrorType.PHONE)
                return true
            }
        }
        showValidationError(K.string.enterValidPhone(), FieldErrorType.PHONE)
        return false
    }

    // Runs the checks in order: shorter than the configured minimum, longer than the configured
    // maximum, outside the name pattern, then isMonotonous(3). The first failure shows its message
    // and returns false. For example, with a minimum of 2, "A" fails as too short.
    // ConfigManager.validationModel must already hold the min and max values, because the !!
    // operators throw if they are null.
    fun checkFirstNameValidation(): Boolean {
        val text = create_account_first_name?.text?.toString()

        if (text?.isEmpty() == true || (text?.length ?: 0) < ConfigManager.validationModel?.fullNameValidation?.min!!) {
            showValidationError(K.string.errorTextIsTooShort(K.string.fullName(), K.string.errorCharacterMinimum(ConfigManager.validationModel?.fullNameValidation?.min)), FieldErrorType.FIRST_NAME)
            return false
        }

        if (text != null && text.isNotEmpty() && text.length > ConfigManager.validationModel?.fullNameValidation?.max!!) {
            showValidationError(K.string.errorTextIsTooLong(K.string.fullName(), K.string.errorCharacterMaximum(ConfigManager.validationModel?.fullNameValidation?.max)), FieldErrorType.FIRST_NAME)
            return false
        }

        if (text != null && !text.matches("^[\\p{L} .'-]+$".toRegex())) {
            showValidationError(K.string.errorPleaseWriteRealName(), FieldErrorType.FIRST_NAME)
            return false
        }

        // A name that isMonotonous(3) reports true for gets the same real-name message as one that
        // fails the pattern.
        if (text != null && text.isMonotonous(3)) {
            showValidationError(K.string.errorPleaseWriteRealName(), FieldErrorType.FIRST_NAME)
            return false
        }
        showValidationSuccess(FieldErrorType.FIRST_NAME)
        return true
    }

    // Passwords are checked only against the configured minimum length, with the same !!
    // precondition on ConfigManager.validationModel.
    fun checkPasswordValidation(): Boolean {
        val text = create_account_password?.text?.toString()
        if (text?.isEmpty() == true || (text?.length ?: 0) < ConfigManager.validationModel?.passwordValidation?.min!!) {
            showValidationError(K.string.errorTextIsTooShort(K.string.password(), K.string.errorCharacterMinimum(ConfigManager.validationModel?.passwordValidation?.min)), FieldErrorType.PASSWORD)
            return false
        }
        showValidationSuccess(FieldErrorType.PASSWORD)
        return true
    }

    // Hides the field's error label and picks the bold border if the field has focus, or the plain
    // border if not. For phone, the border goes on the phone_input container instead of the text
    // field, with 4dp padding when focused and 1dp otherwise. Because email and phone share one
    // label, success for either one hides the other's error text.
    fun showValidationSuccess(type: FieldErrorType) {
        when (type) {
            FieldErrorType.FIRST_NAME -> {
                create_account_name_error?.gone()
                if (create_account_first_name != null && create_account_first_name!!.hasFocus()) {
                    create_account_first_name?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_bold)
                } else {
                    create_account_first_name?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
                }
            }
            FieldErrorType.PASSWORD -> {
                create_account_password_error?.gone()
                if (create_account_password != null && create_account_password!!.hasFocus()) {
                    create_account_password?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_bold)
                } else {
                    create_account_password?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
                }
            }
            FieldErrorType.EMAIL -> {
                create_account_input_type_error?.gone()
                if (create_account_email != null && create_account_email!!.hasFocus()) {
                    create_account_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_bold)
                } else {
                    create_account_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
                }
            }
            FieldErrorType.PHONE -> {
                create_account_input_type_error?.gone()
                if (create_account_phone != null && create_account_phone!!.hasFocus()) {
                    phone_input?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_bold)
                    val padding = resources.dp2px(4f)
                    phone_input?.setPaddingRelative(padding, padding, padding, padding)
                } else {
                    phone_input?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
                    val padding = resources.dp2px(1f)
                    phone_input?.setPaddingRelative(padding, padding, padding, padding)
                }
            }
            else -> {}
        }
    }

    // Shows the message in the field's error label and gives the field the primary border,
    // whatever its focus. For phone, the container's padding goes back to 1dp, so a focused phone
    // field loses the 4dp padding it was given on success.
    fun showValidationError(message: String?, type: FieldErrorType) {
        when (type) {
            FieldErrorType.FIRST_NAME -> {
                create_account_name_error?.visible()
                create_account_name_error?.text = message
                create_account_first_name?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_primary)
            }
            FieldErrorType.PASSWORD -> {
                create_account_password_error?.visible()
                create_account_password_error?.text = message
                create_account_password?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_primary)
            }
            FieldErrorType.EMAIL -> {
                create_account_input_type_error?.visible()
                create_account_input_type_error?.text = message
                create_account_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_primary)
            }
            FieldErrorType.PHONE -> {
                create_account_input_type_error?.visible()
                create_account_input_type_error?.text = message
                phone_input?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_primary)
                resources?.let {
                    val padding = resources.dp2px(1f)
                    phone_input?.setPaddingRelative(padding, padding, padding, padding)
                }
            }
            else -> {}
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments. All its state comes from the views and the
         * parent activity's presenter.
         */
        fun newInstance(): NewAccountFragment {
            return NewAccountFragment()
        }
    }
}
