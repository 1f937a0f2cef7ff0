/*
 * Declares the screen actions the login presenter drives: errors shown on each field or cleared,
 * and the screens reached after sign-in.
 */
package com.veltaza.feedc.screens.login

import com.veltaza.feedc.base.BaseView

interface LoginView : BaseView {

    fun showEmailError(message: String?)

    fun showPasswordError(message: String?)

    fun hideErrors()

    fun navigateToPasswordReset()

    fun navigateToChangePassword(password: String)

    fun navigateToMainScreen()

    fun navigateToLinkLocation()
}
