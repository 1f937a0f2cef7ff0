/*
 * Applies a new language through SystemUtils, then requests a fresh config; its callback hides the
 * loader and reloads the view, if one is attached.
 */
package com.veltaza.feedc.screens.welcome

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.utils.SystemUtils

class WelcomePresenter(context: Context, welcomeView: WelcomeView) : BasePresenter<WelcomeView>(context, welcomeView) {

    fun changeLanguage(langCode: String) {
        SystemUtils.changeLanguage(context, langCode)
        requestNewConfig {
            view?.hideLoader()
            view?.reloadScreen()
        }
    }
}
