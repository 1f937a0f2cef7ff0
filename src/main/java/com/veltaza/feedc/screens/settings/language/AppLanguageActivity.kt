/*
 * Shows a list of app languages and returns the chosen code to the caller as a RESULT_OK extra
 * under LANGUAGE_CODE_EXTRA. The adapter reports each tap through setLanguage. During onboarding a
 * tap finishes at once. Otherwise the tap reveals the save button, which returns the adapter's
 * current selection. The onboarding flag is read in onCreate and then decides the header texts,
 * tap handling and toolbar visibility.
 */
package com.veltaza.feedc.screens.settings.language

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K.string
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Language
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.activity_app_language.*

class AppLanguageActivity : BaseActivity<BasePresenter<*>>(), AppLanguageView {

    private var isOnboarding: Boolean = false
    private var languageAdapter: AppLanguageAdapter? = null

    override fun initTextFieldsRemote() {
        // Save stays hidden until a row is tapped outside onboarding.
        app_language_save?.gone()
        app_language_save?.text = string.save()

        if (isOnboarding) {
            app_language_title?.text = string.selectLanguageTitle()
            toolbar_title?.gone()
            back?.gone()
        } else {
            back?.visible()
            toolbar_title?.visible()
            back?.setOnClickListener { onBackPressed() }
            toolbar_title?.text = string.selectLanguageTitle()
            app_language_title?.text = string.selectLanguageSubtitle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the flag is already set when base-class setup runs.
        isOnboarding = intent?.getBooleanExtra(ONBOARDING, false) ?: false
        super.onCreate(savedInstanceState)
        initList(initLanguages())
        // Save reads the adapter's selection; if nothing was tapped the code is null and no result
        // is set.
        app_language_save?.setOnClickListener { finishResult(languageAdapter?.selectedLanguageCode) }
    }

    private fun initList(list: List<Language>) {
        languages?.layoutManager = LinearLayoutManager(this)
        languageAdapter = AppLanguageAdapter(this, this).apply { addLanguages(list) }
        languages?.adapter = languageAdapter
    }

    private fun initLanguages(): List<Language> {
        val languages = SystemUtils.getLanguageList().toMutableList()

        // Russian is offered only when the system language is Russian; for example, system "en"
        // drops the "ru" entry.
        if (SystemUtils.getSystemLanguageCode() != "ru") {
            languages.firstOrNull { it.code == "ru" }?.let { languages.remove(it) }
        }

        return languages
    }

    override fun setLanguage(code: String?) {
        if (isOnboarding) {
            finishResult(code)
        } else {
            app_language_save?.visible()
        }
    }

    // A null code skips setResult, so the caller gets Android's default RESULT_CANCELED.
    private fun finishResult(code: String?) {
        if (code != null) {
            val resultIntent = Intent()
            resultIntent.putExtra(LANGUAGE_CODE_EXTRA, code)
            setResult(Activity.RESULT_OK, resultIntent)
        }
        finish()
    }

    // Every exit, including back, plays the slide-down exit animation.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_app_language
    }

    companion object {
        val ONBOARDING = "is_onboarding"
        val REQUEST_CODE = 6789
        val LANGUAGE_CODE_EXTRA = "language_code"
    }
}
