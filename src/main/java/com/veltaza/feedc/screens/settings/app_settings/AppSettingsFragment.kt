/*
 * Shows the app settings screen and hands user changes to AppSettingsPresenter: the dark mode and
 * LTE autoplay switches, and a language selector. setData fills the controls from ConfigManager
 * and the user model with tracking turned off, so only user toggles reach the presenter. The
 * presenter drives the screen back through showLoader, hideLoader and applyNewTheme. A language
 * picked in AppLanguageActivity returns through onActivityResult to presenter.changeLanguage.
 */
package com.veltaza.feedc.screens.settings.app_settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.settings.language.AppLanguageActivity
import com.veltaza.feedc.utils.SystemUtils

import kotlinx.android.synthetic.main.screen_app_settings.*

class AppSettingsFragment : BaseFragment<BaseActivity<*>, AppSettingsPresenter>(), AppSettingsView {

  override fun getLayoutResource() = R.layout.screen_app_settings
  // Both switch listeners read this flag; while it is false, checked-state changes made in code
  // are not forwarded to the presenter.
  private var isTrackingSwitches = false

  override fun initTextFieldsRemote() {
    toolbar_title?.text = K.string.appSettings()
    autoplay_lte?.text = K.string.autoplayDuringLte()

    app_language_label?.text = K.string.language()
    dark_mode?.text = K.string.darkMode()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Stays null when the fragment has no context, and every later presenter call here is
    // null-safe.
    presenter = context?.let { AppSettingsPresenter(it, this) }
    super.onViewCreated(view, savedInstanceState)

    setData(ConfigManager.userModel)

    back?.setOnClickListener { parentActivity?.onBackPressed() }

    // The dark mode call is posted to the main looper after a delay taken from the animation_time
    // integer resource, in milliseconds as postDelayed expects, instead of running at once.
    dark_mode?.setOnCheckedChangeListener { _, isChecked ->
      if (isTrackingSwitches) Handler(Looper.getMainLooper()).postDelayed({ presenter?.setDarkMode(isChecked) }, resources.getInteger(R.integer.animation_time).toLong())
    }
    autoplay_lte?.setOnCheckedChangeListener { _, isChecked -> if (isTrackingSwitches) presenter?.setAutoPlay(isChecked) }

    language_selector?.setOnClickListener { parentActivity?.let { NavigationManager.getInstance(it).navigateToChangeAppLanguage() } }
  }

  override fun showLoader() {
    loader?.visible()
    super.showLoader()
  }

  override fun hideLoader() {
    loader?.gone()
    super.hideLoader()
  }

  override fun setData(userModel: UserModel?) {
    // this variable protect against endless loop of tracking changes when we set switch status
    isTrackingSwitches = false
    dark_mode?.isChecked = ConfigManager.isDarkMode(context)
    autoplay_lte?.isChecked = ConfigManager.autoPlay
    // The language falls back from the user model's code to the stored app language and then to
    // K.string.kLanguageParameter(); with a null userModel and nothing stored, the last one is
    // shown.
    profile_language?.text = SystemUtils.getLanguageNameByCode(userModel?.languageCode
      ?: SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter())
    isTrackingSwitches = true
  }

  override fun applyNewTheme() {
    parentActivity?.let { NavigationManager.getInstance(it).navigateToMainScreen(null, true) }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only an OK result for AppLanguageActivity.REQUEST_CODE that carries the language code extra
    // reaches the presenter; any other result is ignored.
    if (requestCode == AppLanguageActivity.REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        data?.let { intent ->
          if (intent.hasExtra(AppLanguageActivity.LANGUAGE_CODE_EXTRA)) presenter?.changeLanguage(langCode = intent.getStringExtra(AppLanguageActivity.LANGUAGE_CODE_EXTRA))
        }
      }
    }
  }
}
