/*
 * Starts the app with no layout of its own. SplashPresenter.init runs on create and answers
 * through navigateToApp or showError.
 */
package com.veltaza.feedc.screens.splash

import android.os.Bundle
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager

class SplashActivity : BaseActivity<SplashPresenter>(), SplashView {

    override fun getLayoutResource(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        presenter = SplashPresenter(this, this)
        super.onCreate(savedInstanceState)

        presenter?.init()
    }

    override fun navigateToApp() {
        if (SharedPreferenceManager.getAppLanguage() == null) {
            NavigationManager.getInstance(this)?.navigateToOnboarding()
        } else {
            NavigationManager.getInstance(this@SplashActivity)?.navigateToMainScreen(intent?.extras)
        }
    }

    /**
     * Errors open the connection error screen, passing the message and this intent's extras,
     * instead of showing anything here.
     */
    override fun showError(message: String?) {
        NavigationManager.getInstance(this@SplashActivity)?.navigateToConnectionError(message, intent?.extras)
    }

    /**
     * Nothing to fill, because this screen has no text views.
     */
    override fun initTextFieldsRemote() {

    }
}
