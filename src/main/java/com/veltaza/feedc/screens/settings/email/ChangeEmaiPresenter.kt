/*
 * Backs the change-email screen. checkEmail sends a well-formed address to
 * AuthRepository.checkEmail, checkValidationFields checks the form locally, and changeEmail
 * submits the new address with the password. On success, the email in ConfigManager's cached user
 * model is updated, the model is saved and posted as a ChangeUserProfileEvent, and then the
 * confirmation dialog opens.
 */
package com.veltaza.feedc.screens.settings.email

import android.content.Context

import androidx.core.util.PatternsCompat

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.SettingsRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class ChangeEmaiPresenter(context: Context, view: ChangeEmailView) : BasePresenter<ChangeEmailView>(context, view) {

    fun checkEmail(email: String?) {
        // onClear runs before the format check, so it happens even for input that is then ignored.
        onClear()
        // Only a string matching AUTOLINK_EMAIL_ADDRESS is sent for checking. Anything else
        // returns with no view update.
        if (email != null && email.matches(PatternsCompat.AUTOLINK_EMAIL_ADDRESS.toRegex())) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    view?.hideEmailError()
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    // A non-null code is shown as a field error, otherwise as a general error.
                    // Either way the fields are marked invalid, while success only hides the field
                    // error.
                    if (code != null)
                        view?.shoeEmailError(error.localizedMessage)
                    else
                        view?.showError(error.localizedMessage)
                    view?.showIsValidFields(false)
                }
            }
            AuthRepository.checkEmail(email)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
            rememberObserver(observer)
        }
    }

    fun checkValidationFields(email: String?, paswword: String?): Boolean {
        var emailCheck = when {
            email?.matches(PatternsCompat.AUTOLINK_EMAIL_ADDRESS.toRegex()) == true -> true
            else -> {
                view?.shoeEmailError(K.string.errorEmailInvalid())
                false
            }
        }

        // a facebook profile needs no password
        val passwordCheck = ConfigManager.userModel?.isConnectedToFacebook == 1 || paswword?.length ?: 0 > 0
        val state = emailCheck && passwordCheck
        view?.showIsValidFields(state)
        return state
    }

    fun changeEmail(email: String?, password: String?) {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                val userModel = ConfigManager.userModel
                // The email is written into the cached model before updateUserInfo and the event,
                // so both receive the new address.
                userModel?.email = email
                ConfigManager.updateUserInfo(userModel)
                EventBus.getDefault().post(ChangeUserProfileEvent(userModel))
                view?.showDialogConfirmed(email)
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        SettingsRepository.changeEmail(email, password)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

}
