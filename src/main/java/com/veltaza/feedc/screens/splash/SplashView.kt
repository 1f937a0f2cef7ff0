/*
 * Splash screen view, adding only navigation into the app to BaseView.
 */
package com.veltaza.feedc.screens.splash

import com.veltaza.feedc.base.BaseView

interface SplashView: BaseView {
    fun navigateToApp()
}
