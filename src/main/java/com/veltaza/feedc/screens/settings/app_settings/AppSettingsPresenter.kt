/*
 * Applies autoplay, language and theme changes, keeping local state in ConfigManager and
 * SharedPreferenceManager and sending updates through SettingsRepository with Rx, subscribing on
 * the io scheduler and observing on the main thread. When SharedPreferenceManager.isOnline() is
 * false, language and theme are applied locally at once; otherwise they are applied only after the
 * server request succeeds, and a failure is shown through the view. Each language change resets
 * the config version to 0 and requests a new config before the view applies the new theme.
 */
package com.veltaza.feedc.screens.settings.app_settings

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.SystemUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppSettingsPresenter(context: Context, view: AppSettingsView) : BasePresenter<AppSettingsView>(context, view) {

  fun setAutoPlay(isAutoPlay: Boolean) {
    ConfigManager.autoPlay = isAutoPlay
    // The local flag is set before the request and both handlers are empty, so a failed update
    // never reaches the view and the local value stays.
    SettingsRepository.updateAutoPlay(isAutoPlay)
      ?.subscribeOn(Schedulers.io())
      ?.observeOn(AndroidSchedulers.mainThread())
      ?.subscribe({ }, { })
  }

  fun changeLanguage(langCode: String?) {
    view?.showLoader()
    if (!SharedPreferenceManager.isOnline()) {
      SystemUtils.changeLanguage(context, langCode)
      // reset config version before requesting a new config
      SharedPreferenceManager.setConfigVersion(0)
      requestNewConfig {
        view?.hideLoader()
        view?.applyNewTheme()
      }
      return
    }

    val observer = object : BaseRequestObserver() {

      override fun onRequestSuccess(json: Any) {
        view?.hideLoader()
        // set new language for user and call applyNewTheme inside requestNewConfig callback
        ConfigManager.updateUserInfo(ConfigManager.userModel?.apply { this.languageCode = langCode })
        SystemUtils.changeLanguage(context, langCode)
        // reset config version before requesting a new config
        SharedPreferenceManager.setConfigVersion(0)
        requestNewConfig {
          view?.hideLoader()
          view?.applyNewTheme()
        }
      }

      override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
        view?.hideLoader()
        view?.showError(error.localizedMessage)
      }
    }

    // No request is made for a null or empty code.
    if (langCode?.isNotEmpty() == true) {
      SettingsRepository.updateLanguageCode(langCode)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(observer)
      rememberObserver(observer)
    }
  }

  fun setDarkMode(isDark: Boolean) {
    view?.showLoader()

    val theme = if (isDark) Theme.DARK else Theme.LIGHT

    if (!SharedPreferenceManager.isOnline()) {
      ConfigManager.setTheme(theme)
      SystemUtils.applyAppTheme()

      view?.applyNewTheme()
      return
    }

    val observer = object : BaseRequestObserver() {

      override fun onRequestSuccess(json: Any) {
        // Unlike the offline branch, the theme is stored only once the server accepts it, so on
        // error the current theme stays.
        ConfigManager.setTheme(theme)
        SystemUtils.applyAppTheme()
        view?.applyNewTheme()
      }

      override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
        view?.hideLoader()
        view?.showError(error.localizedMessage)
      }
    }
    SettingsRepository.updateTheme(theme)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(observer)
    rememberObserver(observer)
  }
}
