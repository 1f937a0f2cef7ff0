/*
 * Screen callbacks for showing the validation result, showing or hiding a password error, and
 * main-screen navigation.
 */
package com.veltaza.feedc.screens.reset_password.password

import com.veltaza.feedc.base.BaseView

interface PasswordView : BaseView {

    fun showValidationError()
    fun showValidationSuccess()
    fun showPasswordError(message: String?)
    fun hidePasswordError()
    fun navigateToMainScreen()
}
