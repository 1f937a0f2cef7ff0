/*
 * Extends BaseView with filling settings controls from a user model and applying a new theme.
 */
package com.veltaza.feedc.screens.settings.app_settings

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.UserModel

interface AppSettingsView : BaseView {

  fun setData(userModel: UserModel?)
  fun applyNewTheme()
}
