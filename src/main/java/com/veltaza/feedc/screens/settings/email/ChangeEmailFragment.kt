/*
 * Lets the user change their account email. The screen shows the current address from its
 * arguments and sends each edit of the new-email and password fields to the presenter. The save
 * button is enabled only when the presenter reports the fields valid. Tapping save hands both
 * values to the presenter, which answers through the view callbacks to toggle the loader, flag the
 * email field or show a confirmation dialog.
 */
package com.veltaza.feedc.screens.settings.email

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.network.ConfigManager
import kotlinx.android.synthetic.main.screen_change_email.*

class ChangeEmailFragment : BaseFragment<BaseActivity<*>, ChangeEmaiPresenter>(),
    ChangeEmailView {

    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.changeEmail()
        current_email_label?.text = K.string.yourCurrentEmail()
        email?.hint = K.string.enterNewEmail()
        password?.hint = K.string.enterYourPassword()
        next?.text = K.string.save()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created before the superclass call. With no attached context it stays null, and the safe
        // calls below then skip every presenter call.
        presenter = context?.let { ChangeEmaiPresenter(it,this) }
        super.onViewCreated(view, savedInstanceState)
        // Save stays disabled until the first validation result arrives through showIsValidFields.
        next?.setClickEnabled(false)
        current_email_value?.text = arguments?.getString(EMAIL_EXTRA)

        // For accounts whose flag equals 1, the password field is hidden, but its text is still
        // passed to validation and to changeEmail.
        if (ConfigManager.getUserModel()?.isConnectedToFacebook == 1) {
            password?.gone()
        }

        email?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Both fields are revalidated on every email edit. The email alone is also checked
                // so the presenter can show or hide the inline error.
                presenter?.checkValidationFields(email?.text?.toString(),
                    password?.text?.toString()
                )
                presenter?.checkEmail(editable?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        password?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Password edits only revalidate the pair and leave the email error state
                // untouched.
                presenter?.checkValidationFields(email?.text?.toString(),
                    password?.text?.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        next?.setOnClickListener {
            // The listener stays attached, so clicks are filtered here by the button's own enabled
            // flag.
            if (next?.isClickEnabled() == true) {
                presenter?.changeEmail(
                    email?.text?.toString(),
                    password?.text?.toString()
                )
            }
        }

        back?.setOnClickListener {
            parentActivity?.onBackPressed()
        }
    }

    override fun showIsValidFields(isValid: Boolean) {
        next?.setClickEnabled(isValid)
    }

    override fun shoeEmailError(error: String?) {
        email?.setBackgroundResource(R.drawable.round_corners_10_controls_background_with_border_primary)
        email_error?.visible()
        email_error?.text = error
    }

    // Uses invisible rather than gone, so the error row keeps its space and the layout does not
    // shift.
    override fun hideEmailError() {
        email?.setBackgroundResource(R.drawable.round_corners_10_controls_background)
        email_error?.invisible()
        email_error?.text = ""
    }

    override fun showError(message: String?) {
        // The button spinner is stopped before the base error handling, so it does not keep
        // spinning after a failed request.
        hideLoader()
        super.showError(message)
    }

    override fun showLoader() {
        next?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        next?.hideLoader()
        super.hideLoader()
    }

    // Pressing OK pops the screen. Nothing is shown when there is no parent activity.
    override fun showDialogConfirmed(email: String?) {
        parentActivity?.let {
            DialogsManager.showAlert(
                it,
                title = K.string.emailChangedPopupTitle(),
                message = K.string.emailChangedPopupDescription(email),
                positiveButtontext = K.string.ok(),
                onPositiveButtonClicked = {
                    parentActivity?.onBackPressed()
                }
            )
        }
    }

    override fun getLayoutResource(): Int = R.layout.screen_change_email

    companion object {

        const val EMAIL_EXTRA = "email"

        /**
         * The email is stored under EMAIL_EXTRA, which onViewCreated reads back. A null email
         * leaves the current-email label empty.
         */
        fun newInstance(email: String?): ChangeEmailFragment {
            val fragment = ChangeEmailFragment()
            val args = Bundle()
            args.putString(EMAIL_EXTRA, email)
            fragment.arguments = args
            return fragment
        }

    }
}
