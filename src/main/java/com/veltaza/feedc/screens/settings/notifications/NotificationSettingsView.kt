/*
 * Screen contract the presenter drives: building switch sections and showing or hiding switches
 * except one title.
 */
package com.veltaza.feedc.screens.settings.notifications

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.NotificationSettings

interface NotificationSettingsView : BaseView {
	fun initSections(sections: List<List<NotificationSettings>>)
	fun updateVisibility(excludeTitle: String?, isShow: Boolean)
}
