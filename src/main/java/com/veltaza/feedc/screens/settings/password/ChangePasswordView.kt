/*
 * Callbacks the presenter drives: showing or clearing field errors and leaving the screen after
 * success.
 */
package com.veltaza.feedc.screens.settings.password

import com.veltaza.feedc.base.BaseView

interface ChangePasswordView : BaseView {

    fun showCurrentPasswordError(error: String?)

    fun showNewPasswordError(error: String?)

    fun hideNewPasswordError()

    fun hideCurrentPasswordError()

    fun returnSuccess()
}
