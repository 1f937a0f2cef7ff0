/*
 * Callbacks the reset-password presenter uses to open phone or link confirmation.
 */
package com.veltaza.feedc.screens.reset_password

import com.veltaza.feedc.base.BaseView

interface ResetPasswordView : BaseView {
    fun navigateToPhoneConfirmation(phone: String, verifyRequestId: String?)
    fun navigateToLinkConfirmation(emailText: String)
}
