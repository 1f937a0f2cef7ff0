/*
 * Loads the profile for the account settings screen: it shows the loader, requests the user info
 * through ConfigRepository, and on success reads the user model from ConfigManager rather than
 * from the response body. Errors hide the loader and show the message.
 */
package com.veltaza.feedc.screens.settings.account

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.ConfigRepository

class AccountSettingsPresenter(context: Context, view: AccountSettingsView) : BasePresenter<AccountSettingsView>(context, view) {

    fun getProfile() {
        view?.showLoader()

        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()

                view?.setAccountData(ConfigManager.getUserModel())
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        ConfigRepository.requestUserInfo(o)
        // The observer object itself is handed to rememberObserver, because no disposable is taken
        // from requestUserInfo here.
        rememberObserver(o)
    }
}
