/*
 * Offers sign in, sign up, Facebook login, links to the terms and privacy pages and a language
 * switch, above a pager of intro pages with an indicator. onCreate creates the WelcomePresenter
 * and a Facebook CallbackManager, then attaches the click handlers; initTextFieldsRemote fills
 * labels from K.string and sets up the pager. Navigation goes through NavigationManager. Results
 * come back in onActivityResult: Facebook's first, then a language pick, which asks the presenter
 * to change the language. navigateToMainScreen, navigateToLinkLocation and reloadScreen are the
 * WelcomeView hooks implemented here.
 */
package com.veltaza.feedc.screens.welcome

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.facebook.CallbackManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.settings.language.AppLanguageActivity
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.screen_welcome.*

class WelcomeActivity : BaseActivity<WelcomePresenter>(), WelcomeView, View.OnClickListener{

    override fun getLayoutResource(): Int {
        return R.layout.screen_welcome
    }

    // Created in onCreate and handed to the presenter for Facebook login; onActivityResult
    // forwards every result to it so the Facebook flow can finish.
    private var callbackManager: CallbackManager? = null

    override fun initTextFieldsRemote() {
        welcome_log_in?.text = K.string.signIn()
        facebook_text?.text = K.string.continueWithFacebook()

        sign_up?.text = K.string.signUp()
        welcome_agreed_text?.text = K.string.termsAndPrivacyText()
        welcome_and?.text = K.string.and()
        welcome_terms?.text = K.string.termsOfServiceRegister()
        welcome_policy?.text = K.string.privacyPolicyRegister()

        welcome_pager?.adapter = WelcomePagerAdapter(this)
        pager_indicator?.setViewPager(welcome_pager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this

        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Screen O2 (Welcome) opened", "Welcome Screen", null)

        // The presenter is assigned before any click listener is attached, so handlers that use
        // presenter find it set.
        presenter = WelcomePresenter(context, this)
        callbackManager = CallbackManager.Factory.create()

        welcome_log_in?.setOnClickListener(this)
        sign_up?.setOnClickListener(this)

        welcome_terms?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NavigationManager.getInstance(this@WelcomeActivity).navigateToBrowser("https://newsapp.example/terms", K.string.termsOfServiceRegister())
            }
        })

        welcome_policy?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NavigationManager.getInstance(this@WelcomeActivity).navigateToBrowser("https://newsapp.example/privacy", K.string.privacyPolicyRegister())
            }
        })

        facebook_button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Guards the !! below; callbackManager is created earlier in onCreate, before this
                // listener can fire.
                if(callbackManager != null) {
                    presenter?.loginWithFacebook(this@WelcomeActivity, callbackManager!!)
                }
            }
        })

        // Shows the underlined name of the app language whose code is stored in
        // SharedPreferenceManager.
        val language = SystemUtils.getLanguageNameByCode(SharedPreferenceManager.getAppLanguage())
        language_selector?.text = language.underlineText()

        language_selector?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                NavigationManager.getInstance(this@WelcomeActivity).navigateToChangeAppLanguage()
            }
        })
    }

    // Shared listener for the sign-in and sign-up buttons, told apart by view identity; each logs
    // an analytics event before navigating, and other views are ignored.
    override fun onClick(view: View?) {
        if(view == welcome_log_in) {
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Tapped Sign in", "Welcome Screen", null)
            navigateToLogin()
        } else if(view == sign_up) {
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Tapped on Register", "Welcome Screen", null)
            navigateToSignUp()
        }
    }

    private fun navigateToLogin() {
        NavigationManager.getInstance(this).navigateToLogin()
    }

    private fun navigateToSignUp() {
        NavigationManager.getInstance(this).navigateToSignUp()
    }

    override fun navigateToMainScreen() {
        // The loader is hidden before leaving, so it is not left showing on this screen.
        hideLoader()

        NavigationManager.getInstance(this).navigateToMainScreen(null)
    }

    override fun navigateToLinkLocation() {
        // Reuses the sign-up route with its flag set to true.
        NavigationManager.getInstance(this).navigateToSignUp(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded before any request-code check so Facebook login results are consumed whatever
        // code they carry.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == AppLanguageActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val code = data?.getStringExtra(AppLanguageActivity.LANGUAGE_CODE_EXTRA)

            // A missing or empty language code is ignored.
            if(code != null && code.isNotEmpty()) {
                presenter?.changeLanguage(code)
            }
        }
    }

    override fun reloadScreen() {
        // Rebuilds the activity in place; overridePendingTransition(0, 0) suppresses the animation
        // so the reload does not look like a screen change.
        recreate()
        overridePendingTransition(0, 0)
    }
}
