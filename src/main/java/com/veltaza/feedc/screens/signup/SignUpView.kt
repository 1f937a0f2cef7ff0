/*
 * Declares the screen operations SignUpPresenter calls: per-field validation results, loaders for
 * the current form, and navigation after the phone code request and after registration.
 */
package com.veltaza.feedc.screens.signup

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.enums.FieldErrorType

interface SignUpView : BaseView {

    fun showValidationError(message: String?, type: FieldErrorType)

    fun showValidationSuccess(type: FieldErrorType)

    fun showButtonLoader()

    fun hideButtonLoader()

    fun navigateToSmsCodeConfirmation(firstName: String?, lastName: String?, password: String?,  phone: String?, verifyRequestId: String?)

    fun navigateToLinkLocation()

}
