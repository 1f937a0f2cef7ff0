/*
 * Validates the change-password form and sends the change request, reporting every outcome through
 * ChangePasswordView. isValidFields stops at the first failing check and shows one error.
 * changePassword shows the loader, runs the repository call on the io scheduler and delivers
 * results on the main thread. Either result hides the loader before it shows success or an error.
 */
package com.veltaza.feedc.screens.settings.password

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.SettingsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChangePasswordPresenter constructor(context: Context, view: ChangePasswordView) : BasePresenter<ChangePasswordView>(context, view) {

    /**
     * Checks run in order: current non-empty, new at least the configured minimum, repeat equal to
     * new. With a minimum of 8, "abc" gets the too-short error, while "abcdefgh" repeated as
     * "abcdefgx" gets the mismatch error.
     */
    fun isValidFields(currentPassword: String?, newPassword: String?, repeatPassword: String?): Boolean {
        if (currentPassword.isNullOrEmpty()) {
            view?.showCurrentPasswordError(K.string.errorPasswordRequired())
            return false
        }

        // The minimum comes from ConfigManager's validation model, and the !! throws if that model
        // or its min is null.
        if (newPassword.isNullOrEmpty() || newPassword?.length ?: 0 < ConfigManager.getValidationModel()?.passwordValidation?.min!!) {
            view?.showNewPasswordError(K.string.errorTextIsTooShort(K.string.password(), K.string.errorCharacterMinimum(ConfigManager.getValidationModel()?.passwordValidation?.min)))
            return false
        }

        // This is exact string equality, so a null repeat against a typed new password fails.
        if (repeatPassword != newPassword) {
            view?.showNewPasswordError(K.string.passwordsNotEqual())
            return false
        }

        return true
    }

    fun changePassword(currentPassword: String?, newPassword: String?) {
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                view?.returnSuccess()
            }

            // Only an error whose field is "current_password" goes under that field; every other
            // error is shown generally.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                if (errorField == "current_password") {
                    view?.showCurrentPasswordError(error.localizedMessage)
                } else {
                    view?.showError(error.localizedMessage)
                }
            }
        }

        SettingsRepository.changePassword(currentPassword, newPassword)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)

        rememberObserver(observer)
    }


}
