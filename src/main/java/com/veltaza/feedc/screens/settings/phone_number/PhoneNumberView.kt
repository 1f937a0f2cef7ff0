/*
 * View contract that adds opening SMS confirmation with a request id.
 */
package com.veltaza.feedc.screens.settings.phone_number

import com.veltaza.feedc.base.BaseView

interface PhoneNumberView : BaseView {
    fun navigateToSmsCodeConfirmation(phone: String?, verifyRequestId: String)
}
