/*
 * Loads notification settings from SettingsRepository and saves single changes, driving the view's
 * loader, error display, section building and switch visibility. Both requests run on the io
 * scheduler, deliver results on the main thread and are passed to rememberObserver. The loaded
 * JSON holds a "settings" array whose elements are themselves arrays, and each inner array becomes
 * one section.
 */
package com.veltaza.feedc.screens.settings.notifications

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.NotificationSettings
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.repository.SettingsRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotificationSettingsPresenter(context: Context, view: NotificationSettingsView) : BasePresenter<NotificationSettingsView>(context, view) {

	fun getSettings() {
		view?.showLoader()
		val observer = object : BaseRequestObserver() {
			override fun onRequestSuccess(json: Any) {
				if (json is JsonObject) {
					view?.hideLoader()
					// A missing or non-array "settings" key only hides the loader; no sections are
					// built.
					if (json.has("settings") && json["settings"].isJsonArray) {
						val result: ArrayList<List<NotificationSettings>> = ArrayList()
						json["settings"].asJsonArray.forEach {
							result.add(JsonUtils.GSON.fromJson(it, object : TypeToken<List<NotificationSettings>>() {}.type))
						}
						val let = getInitialSettings(result)
						// When system notifications are off, the master setting is forced to 0 in
						// the local copy only, so its switch shows off and the other switches are
						// hidden.
						if (!NotificationManager.isNotificationEnabled() && let != null) let.enabled = 0
						view?.initSections(result)
						view?.updateVisibility(let?.title, let?.enabled == 1)
					}
				}
			}

			override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
				view?.hideLoader()
				view?.showError(error.localizedMessage)
			}
		}
		SettingsRepository.notificationSettings
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(observer)
		rememberObserver(observer)
	}

	/**
	 * Scans sections in order and returns the first setting of type all_notifications, or null if
	 * there is none.
	 */
	fun getInitialSettings(sections: List<List<NotificationSettings>>): NotificationSettings? {
		for (section in sections) {
			for (settings in section) {
				if (settings.type == "all_notifications") return settings
			}
		}
		return null
	}

	fun updateSettings(type: String?, checked: Boolean) {
		view?.showLoader()
		val observer = object : BaseRequestObserver() {
			override fun onRequestSuccess(json: Any) {
				view?.hideLoader()
			}

			override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
				view?.hideLoader()
				view?.showError(error.localizedMessage)
			}
		}
		SettingsRepository.updateNotificationSettings(type, checked)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(observer)
		rememberObserver(observer)
	}
}
