/*
 * Callbacks the welcome presenter uses to navigate and to reload the screen.
 */
package com.veltaza.feedc.screens.welcome

import com.veltaza.feedc.base.BaseView

interface WelcomeView: BaseView {

    fun navigateToMainScreen()
    fun navigateToLinkLocation()
    fun reloadScreen()
}
