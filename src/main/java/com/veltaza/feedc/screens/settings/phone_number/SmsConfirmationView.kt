/*
 * View callbacks for the SMS code screen: code-field errors and successful completion.
 */
package com.veltaza.feedc.screens.settings.phone_number

import com.veltaza.feedc.base.BaseView

interface SmsConfirmationView : BaseView {
    fun showCodeFieldError(error: String?)
    fun returnBackSuccess(currentPassword: String?)
}
