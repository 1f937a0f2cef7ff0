/*
 * Navigation contract implemented by the unauthorized fragment and popup.
 */
package com.veltaza.feedc.screens.unauthorized

import com.veltaza.feedc.base.BaseView

interface UnauthorizedView : BaseView {
    fun navigateToMainScreen()
    fun navigateToLinkLocation()
    fun navigateToLogin()
}
