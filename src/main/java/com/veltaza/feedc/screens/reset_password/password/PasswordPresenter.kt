/*
 * Saves the new password and then refreshes user data before leaving for the main screen.
 * updatePassword checks the length and sends currentPassword with the new one to
 * SettingsRepository. On success, requestUserInfo fetches user info, applies the user's language
 * and calls requestNewConfig, whose callback navigates. Any failure hides the loader and shows the
 * error.
 */
package com.veltaza.feedc.screens.reset_password.password

import android.content.Context

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.SystemUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PasswordPresenter(context: Context, passwordView: PasswordView) : BasePresenter<PasswordView>(context, passwordView) {
    /**
     * Set by the activity from the intent extra before any update, and sent as the old password;
     * it may be null.
     */
    var currentPassword: String? = null

    fun updatePassword(password: String?) {
        // Uses the same rule as the activity: a null password and a missing minimum both count as
        // 0.
        val lengthMatchesMinPasswordSize = (password?.length
                ?: 0) >= (ConfigManager.validationModel?.passwordValidation?.min ?: 0)

        if (lengthMatchesMinPasswordSize) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    requestUserInfo()
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.hideLoader()
                    // An error that carries a code is shown under the password field, and one
                    // without a code goes to the general error display.
                    if (code != null) {
                        view?.showPasswordError(error.localizedMessage)
                    } else {
                        view?.showError(error.localizedMessage)
                    }
                }
            }

            SettingsRepository.changePassword(currentPassword, password)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)

            rememberObserver(observer)
        } else {
            view?.showPasswordError(K.string.errorTextIsTooShort(K.string
                    .password(), K.string.errorCharacterMinimum(
                    ConfigManager.validationModel?.passwordValidation?.min)))
        }
    }

    fun requestUserInfo() {
        // The loader is shown again here, because the success path of updatePassword does not hide
        // it.
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Reads languageCode from ConfigManager.userModel once the user-info request has
                // succeeded.
                SystemUtils.changeLanguage(context, ConfigManager.userModel?.languageCode)

                // Navigation waits for the callback given to requestNewConfig, so the main screen
                // opens only after that step.
                requestNewConfig {
                    view?.navigateToMainScreen()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // Here the observer goes straight to the repository, which handles the subscription
        // itself, instead of being subscribed in the presenter.
        ConfigRepository.requestUserInfo(observer)
        rememberObserver(observer)
    }
}
