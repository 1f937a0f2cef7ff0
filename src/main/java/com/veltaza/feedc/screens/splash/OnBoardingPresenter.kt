/*
 * Builds the short onboarding language list from SystemUtils' full language list.
 */
package com.veltaza.feedc.screens.splash

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.Language
import com.veltaza.feedc.screens.settings.language.AppLanguageView
import com.veltaza.feedc.utils.SystemUtils

class OnBoardingPresenter(context: Context, view: AppLanguageView) : BasePresenter<AppLanguageView>(context, view) {

    // English first, then the system language, or "ka" when the system language is missing or English
    fun getLanguagesList(): List<Language?> {
        val languageList = ArrayList(SystemUtils.getLanguageList())
        // find returns null when a code is absent, so either entry can be null, and the caller
        // drops nulls. For example, with system code "de" and "de" listed, the result is [en, de];
        // with system code "en", it is [en, ka].
        val list = arrayListOf(languageList.find { it.code == "en" })
        val systemLanguage = languageList.find { it.code == SystemUtils.getSystemLanguageCode() }
        if (systemLanguage == null || systemLanguage.code == "en") {
            list.add(languageList.find { it.code == "ka" })
        } else {
            list.add(systemLanguage)
        }
        return list
    }
}
