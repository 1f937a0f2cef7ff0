package com.veltaza.feedc.screens.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.screens.settings.language.AppLanguageActivity
import com.veltaza.feedc.screens.settings.language.AppLanguageAdapter
import com.veltaza.feedc.screens.settings.language.AppLanguageView
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.screen_onboarding.*

class OnBoardingActivity : BaseActivity<OnBoardingPresenter>(), AppLanguageView {

    override fun getLayoutResource(): Int = R.layout.screen_onboarding

    override fun initTextFieldsRemote() {
        onboarding_title?.setTextAsync(K.string.letsGetStarted())
        onboarding_subtitle?.setTextAsync(K.string.selectLanguageTitle())
        other_languages_label?.setTextAsync(K.string.otherLanguages())
        welcome_agreed_text?.text = K.string.termsAndPrivacyText()
        welcome_and?.text = K.string.and()
        welcome_terms?.text = K.string.termsOfServiceRegister()
        welcome_policy?.text = K.string.privacyPolicyRegister()

        welcome_terms?.setOnClickListener {
            NavigationManager.getInstance(this@OnBoardingActivity)?.navigateToBrowser("https://app.example/terms", K.string.termsOfServiceRegister())
        }

        welcome_policy?.setOnClickListener {
            NavigationManager.getInstance(this@OnBoardingActivity)?.navigateToBrowser("https://app.example/privacy", K.string.privacyPolicyRegister())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        presenter = OnBoardingPresenter(this, this)
        super.onCreate(savedInstanceState)

        onboarding_languages?.layoutManager = LinearLayoutManager(this)
        onboarding_languages?.adapter = AppLanguageAdapter(this, this).apply {
            // Missing languages come back as null entries and are dropped, so the adapter may get
            // fewer than two items.
            addLanguages(presenter?.getLanguagesList()?.filterNotNull() ?: listOf())
        }

        other_languages?.setOnClickListener {
            NavigationManager.getInstance(this@OnBoardingActivity)?.navigateToChangeAppLanguage(true)
        }
    }

    // The locale changes at once. The main screen opens only after the new config request calls
    // back.
    override fun setLanguage(code: String) {
        SystemUtils.changeLanguage(this, code)
        presenter?.requestNewConfig {
            NavigationManager.getInstance(this@OnBoardingActivity)?.navigateToMainScreen()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a confirmed pick with a non-empty code changes the language. Cancelling keeps the
        // current one.
        if (requestCode == AppLanguageActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(AppLanguageActivity.LANGUAGE_CODE_EXTRA)?.let {
                if (it.isNotEmpty()) {
                    setLanguage(it)
                }
            }
        }
    }
}
