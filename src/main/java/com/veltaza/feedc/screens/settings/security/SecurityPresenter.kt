/*
 * Sends security setting changes to the server through SettingsRepository and mirrors them into
 * ConfigManager. A message-permission change shows the loader, stores the new value on the cached
 * user only after success, and then re-renders the view; on error it hides the loader and shows
 * the error text. A sensitive-content change is stored locally first, and its request runs with
 * empty success and error callbacks.
 */
package com.veltaza.feedc.screens.settings.security

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.enums.ChatRestriction
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.SettingsRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SecurityPresenter(context: Context, view: SecurityView) : BasePresenter<SecurityView>(context, view) {

    fun updateMessagePermission(chatRestriction: ChatRestriction) {
        view?.showLoader()
        val observer: BaseRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()

                val user = ConfigManager.getUserModel()
                // Stored in the same lowercase form that was sent, which is the form
                // SecurityFragment.setData compares against.
                user?.chatPermission = chatRestriction.name.lowercase()
                ConfigManager.updateUserInfo(user)
                view?.setData(ConfigManager.getUserModel())
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        // The server receives the lowercase enum name, for example NOBODY becomes "nobody".
        SettingsRepository.updateChatPermission(chatRestriction.name.lowercase())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun updateSensitiveContent(checked: Boolean) {
        // The local value changes before the request and is never reverted, so the switch keeps
        // the new state whatever the server replies.
        ConfigManager.hideSensitiveContent = checked
        SettingsRepository.updateSensitiveContent(checked)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({}, {})
    }

}
