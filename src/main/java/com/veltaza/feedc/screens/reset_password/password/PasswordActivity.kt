package com.veltaza.feedc.screens.reset_password.password

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.ProgressableButtonView

class PasswordActivity : BaseActivity<PasswordPresenter>(), PasswordView {

    override fun getLayoutResource(): Int {
        return R.layout.screen_new_password
    }

    companion object {
        const val CURRENT_PASSWORD_EXTRA = "current_password"
    }

    // Leaving this screen logs the user out
    override fun onBackPressed() {
        SystemUtils.logout()
    }

    override fun initTextFieldsRemote() {
        findViewById<TextView>(R.id.new_password_title)?.text = K.string.resetPassword()
        findViewById<TextView>(R.id.new_password_subtitle)?.text = K.string.baseSignigFlowPasswordSubtitle()
        findViewById<EditText>(R.id.password)?.hint = K.string.enterNewPassword()
        findViewById<EditText>(R.id.repeat_password)?.hint = K.string.repeatPassword()
        findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.resetPassword())
        // The button is always enabled. Length and match checks run on click.
        findViewById<ProgressableButtonView>(R.id.next)?.isClickEnabled = true

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = PasswordPresenter(this, this)
        // This stays null when the extra is absent.
        presenter?.currentPassword = intent?.getStringExtra(CURRENT_PASSWORD_EXTRA)

        findViewById<ProgressableButtonView>(R.id.next)?.setOnClickListener {
            // An empty field counts as length 0. With no configured minimum the bound is 0, so any
            // length passes.
            val lengthMatchesMinPasswordSize = (findViewById<EditText>(R.id.password)
                    ?.text?.length ?: 0) >= (ConfigManager.validationModel?.passwordValidation?.min
                    ?: 0)

            if (!lengthMatchesMinPasswordSize) {
                showPasswordError(K.string.errorTextIsTooShort(K.string
                        .password(), K.string.errorCharacterMinimum(
                        ConfigManager.validationModel?.passwordValidation?.min)))
                return@setOnClickListener
            }

            val pass = findViewById<EditText>(R.id.password)?.text?.toString()
            val repeatedPass = findViewById<EditText>(R.id.repeat_password)?.text?.toString()

            // Two empty fields are equal and pass this check.
            if (pass != repeatedPass) {
                showPasswordError(K.string.passwordsNotEqual())
            } else {
                hidePasswordError()
                // The presenter checks the minimum length again before sending.
                presenter?.updatePassword(findViewById<EditText>(R.id.password)?.text?.toString())
            }
        }

        // The back button goes through onBackPressed, so it also logs out.
        findViewById<BackButton>(R.id.back)?.setOnClickListener { onBackPressed() }

        findViewById<ImageView>(R.id.password_visibility)?.setOnClickListener {
            // A null transformation means the text is shown in plain form. Each tap switches
            // masking and swaps the icon to match.
            if (findViewById<EditText>(R.id.password)?.transformationMethod == null) {
                findViewById<EditText>(R.id.password)?.transformationMethod = PasswordTransformationMethod()
                findViewById<ImageView>(R.id.password_visibility)?.setImageResource(R.drawable.ic_visibility)
            } else {
                findViewById<EditText>(R.id.password)?.transformationMethod = null
                findViewById<ImageView>(R.id.password_visibility)?.setImageResource(R.drawable.ic_invisibility)
            }

            // Swapping the transformation re-renders the text, so the caret is put back at the
            // end.
            findViewById<EditText>(R.id.password)?.setSelection(findViewById<EditText>(R.id.password)?.text?.length
                    ?: 0)
        }

        // While the keyboard is shown the button becomes a flat, edge-to-edge bar
        setKeyboardListener(this) { visible ->
            if (visible) {
                // While the keyboard is up the button takes a flat colour with no margins.
                // Otherwise it gets rounded corners and 24dp margins.
                findViewById<ProgressableButtonView>(R.id.next)?.setActivetDrawable(ColorDrawable(resources.getColor(R.color.primaryButton)))
                findViewById<ProgressableButtonView>(R.id.next)?.setMarginsDp(0.0f, 0.0f, 0.0f, 0.0f)
            } else {
                findViewById<ProgressableButtonView>(R.id.next)?.setActivetDrawable(resources.getDrawableByID(R.drawable.round_corners_75_primary_button))
                findViewById<ProgressableButtonView>(R.id.next)?.setMarginsDp(24f, 24f, 24f, 24f)
            }
        }
    }

    /**
     * The loader is always hidden. A null message leaves the error label and border as they were.
     */
    override fun showPasswordError(message: String?) {
        hideLoader()

        message?.let {
            findViewById<TextView>(R.id.new_password_password_error)?.visible()
            findViewById<TextView>(R.id.new_password_password_error)?.text = it

            showValidationError()
        }
    }

    override fun hidePasswordError() {
        findViewById<TextView>(R.id.new_password_password_error)?.gone()

        showValidationSuccess()
    }

    override fun showValidationSuccess() {
        findViewById<FrameLayout>(R.id.password_view)?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
    }

    override fun showValidationError() {
        findViewById<FrameLayout>(R.id.password_view)?.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border_primary)
    }

    /**
     * Starting the loader clears any error text and resets the border first.
     */
    override fun showLoader() {
        hidePasswordError()
        findViewById<ProgressableButtonView>(R.id.next)?.showLoader()

        super.showLoader()
    }

    override fun hideLoader() {
        findViewById<ProgressableButtonView>(R.id.next)?.hideLoader()

        super.hideLoader()
    }

    override fun navigateToMainScreen() {
        NavigationManager.getInstance(this).navigateToMainScreen(null)
    }
}
