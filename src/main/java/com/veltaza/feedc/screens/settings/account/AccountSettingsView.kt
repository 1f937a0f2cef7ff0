/*
 * Callback through which AccountSettingsPresenter hands a possibly null user model to the screen.
 */
package com.veltaza.feedc.screens.settings.account

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.UserModel

interface AccountSettingsView : BaseView {
    fun setAccountData(userModel: UserModel?)
}
