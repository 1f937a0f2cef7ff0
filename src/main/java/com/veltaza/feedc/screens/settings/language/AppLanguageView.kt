/*
 * Callback the adapter uses to report the code of a tapped language.
 */
package com.veltaza.feedc.screens.settings.language

import com.veltaza.feedc.base.BaseView

interface AppLanguageView : BaseView {
    fun setLanguage(code: String?)
}
