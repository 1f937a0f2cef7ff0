/*
 * Callbacks the change-email presenter uses to drive validation, error and confirmation state.
 */
package com.veltaza.feedc.screens.settings.email

import com.veltaza.feedc.base.BaseView

interface ChangeEmailView : BaseView {

    fun showIsValidFields(isValid: Boolean)

    fun shoeEmailError(error: String?)

    fun hideEmailError()

    fun showDialogConfirmed(email: String?)

}
