/*
 * Shows a no-internet screen whose button re-runs SplashPresenter.init. The screen acts as a
 * SplashView, so a successful retry lands in navigateToApp just as the splash screen would. Texts
 * come from K.string, and the button doubles as the loading indicator.
 */
package com.veltaza.feedc.screens.splash

import android.os.Bundle
import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import kotlinx.android.synthetic.main.activity_connection_error.*

class ConnectionErrorActivity : BaseActivity<SplashPresenter>(), SplashView {

    override fun getLayoutResource(): Int = R.layout.activity_connection_error

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = SplashPresenter(this, this)

        // Each tap puts the button into its loading state before retrying init.
        connection_error_button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showLoader()
                presenter?.init()
            }
        })
    }

    override fun initTextFieldsRemote() {
        connection_error_title?.text = K.string.errorNoInternetTitle()
        connection_error_subtitle?.text = K.string.errorNoInternetSubtitle()
        connection_error_button?.setClickEnabled(true)
        connection_error_button?.text = K.string.next()
    }

    // Without a stored app language the user is sent to onboarding; otherwise the main screen
    // opens with this activity's intent extras passed on, as SplashActivity does.
    override fun navigateToApp() {
        if (SharedPreferenceManager.getAppLanguage() == null) {
            NavigationManager.getInstance(this)?.navigateToOnboarding()
        } else {
            NavigationManager.getInstance(this@ConnectionErrorActivity)?.navigateToMainScreen(intent?.extras)
        }
    }

    // The button's own loader and the base screen loader are toggled together, both here and in
    // hideLoader.
    override fun showLoader() {
        connection_error_button?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        connection_error_button?.hideLoader()
        super.hideLoader()
    }

    companion object {

        val MESSAGE_EXTRA = "message"
    }
}
