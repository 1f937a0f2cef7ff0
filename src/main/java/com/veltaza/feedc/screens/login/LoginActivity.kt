/*
 * Drives the sign-in screen: it fills its texts from K.string, reads the email and password
 * fields, and hands them to LoginPresenter once the button's loader has shown for the transition
 * delay. The presenter reports back through the LoginView callbacks: field errors, loader state
 * and the navigation targets, which are delegated to NavigationManager. Focus changes, the
 * keyboard listener and the error methods all restyle the same views, so hideErrors is the single
 * reset to the plain border. onCreate must run before any listener, since it creates the presenter
 * and the CallbackManager they rely on.
 */
package com.veltaza.feedc.screens.login

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.text.method.PasswordTransformationMethod

import com.facebook.CallbackManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.gone
import kotlinx.android.synthetic.main.screen_login.*

class LoginActivity : BaseActivity<LoginPresenter>(), LoginView, View.OnFocusChangeListener {

    private var callbackManager: CallbackManager? = null

    // Button and field labels come from K.string at runtime rather than from layout strings; the
    // button is re-enabled here as well.
    override fun initTextFieldsRemote() {
        login_email?.hint = K.string.emailUsernamePhone()

        login_forgot_password?.text = K.string.baseSignigFlowForgotPassword().underlineText()
        login_password?.hint = K.string.password()

        login_title?.text = K.string.signIn()

        log_in?.setText(K.string.signIn())

        log_in?.setClickEnabled(true)
    }

    override fun getLayoutResource(): Int = R.layout.screen_login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before any listener is attached, so a click always finds a presenter.
        presenter = LoginPresenter(this, this)

        callbackManager = CallbackManager.Factory.create()

        back?.setOnClickListener {
            onBackPressed()
        }

        // Show the loader first, then log in after the transition delay
        log_in?.setOnClickListener {
            log_in?.showLoader()
            Handler(Looper.getMainLooper()).postDelayed({
                // Missing views give empty strings, so the presenter never receives null
                // credentials.
                presenter?.login(login_email?.text?.toString().orEmpty(), login_password?.text?.toString().orEmpty())
            }, resources.getInteger(R.integer.transition_time).toLong())
        }

        login_forgot_password?.setOnClickListener {
            navigateToPasswordReset()
        }

        login_password_visibility?.setOnClickListener {
            // A null transformation means the text is currently shown in plain form, so this
            // branch masks it again.
            if (login_password?.transformationMethod == null) {
                login_password?.transformationMethod = PasswordTransformationMethod()
                login_password_visibility?.setImageResource(R.drawable.ic_visibility)
            } else {
                login_password?.transformationMethod = null
                login_password_visibility?.setImageResource(R.drawable.ic_invisibility)
            }
            // Moves the cursor to the end after the display swap; an empty or missing text gives
            // position 0.
            login_password?.setSelection(login_password?.text?.length ?: 0)
        }

        login_email?.onFocusChangeListener = this
        login_password?.onFocusChangeListener = this


        setKeyboardListener { isHidden ->
            if (isHidden) {
                // With the keyboard hidden, the button takes a flat color and a smaller margin
                // set; with it open, a rounded drawable and 24dp on all four sides.
                log_in?.setActivetDrawable(ColorDrawable(resources.getColor(R.color.primaryButton)))
                log_in?.setMarginsDp(0f, 0f, 24f, 0f)
            } else {
                log_in?.setActivetDrawable(resources.getDrawableByID(R.drawable.round_corners_75_primary_button))
                log_in?.setMarginsDp(24f, 24f, 24f, 24f)
            }
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v == login_password) {
            if (hasFocus) {
                // Errors are cleared before the bold border is applied, because hideErrors resets
                // the border to the plain one.
                hideErrors()
                // The password border sits on its container view, while the email field carries
                // its own background.
                login_password_view?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_bold)
            } else {
                login_password_view?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
            }
        } else if (v == login_email) {
            if (hasFocus) {
                hideErrors()
                login_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_bold)
            } else {
                login_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
            }
        }
    }

    override fun showLoader() {
        // Starting a new attempt removes the error markers left by the last one.
        hideErrors()
        super.showLoader()
    }

    override fun hideLoader() {
        log_in?.hideLoader()
        super.hideLoader()
    }

    override fun showEmailError(message: String?) {
        // The loader stops even when the message is null; only a non-null message marks the field
        // and shows the text.
        hideLoader()
        message?.let {
            login_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_semirose_bold)
            login_email_error?.visible()
            login_email_error?.text = it
        }
    }

    override fun showPasswordError(message: String?) {
        hideLoader()
        message?.let {
            login_password_view?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_semirose_bold)
            login_password_error?.visible()
            login_password_error?.text = it
        }
    }

    override fun hideErrors() {
        // Restores both borders and hides both messages regardless of which field raised an error.
        login_password_view?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
        login_email?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)

        login_email_error?.gone()
        login_password_error?.gone()
    }

    override fun navigateToPasswordReset() {
        NavigationManager.getInstance(this).navigateToResetPassword()
    }

    override fun navigateToMainScreen() {
        NavigationManager.getInstance(this).navigateToMainScreen(null)
    }

    // The typed password is passed on unchanged to the next screen.
    override fun navigateToChangePassword(password: String) = NavigationManager.getInstance(this).navigateToChangePassword(password)

    override fun navigateToLinkLocation() {
        // Opens sign-up with the flag set to true.
        NavigationManager.getInstance(this).navigateToSignUp(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to the CallbackManager first, then to the base handling.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

}
