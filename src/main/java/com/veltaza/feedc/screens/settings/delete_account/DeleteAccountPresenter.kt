/*
 * Checks the password and sends the delete-account request with the stored reason. On success it
 * logs the user out; on failure it hides the loader and shows the error.
 */
package com.veltaza.feedc.screens.settings.delete_account

import android.content.Context

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.SystemUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeleteAccountPresenter(context: Context, view: DeleteAccountView) :
        BasePresenter<DeleteAccountView>(context, view) {

    var reason: String? = null

    fun deleteAccount(password: String?) {
        val deleteWithoutPassword = ConfigManager.userModel?.isConnectedToFacebook==1
        // Example: a Facebook-connected user with an empty field passes this check. Any other user
        // with a null or "" password gets the error, and no request is sent.
        if (!deleteWithoutPassword && (password == null || password.isEmpty())) {
            view?.showError(K.string.errorPasswordRequired())
            return
        }

        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // The loader is not hidden here; success goes straight to logout.
                SystemUtils.logout()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }

        }

        // A null password becomes an empty string, and that can only reach this call for
        // Facebook-connected accounts.
        SettingsRepository.deleteAccount(reason, password ?: "")
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

}
