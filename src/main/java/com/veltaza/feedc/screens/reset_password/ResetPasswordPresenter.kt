/*
 * Runs the reset-password requests for one screen, by phone or by email. Each send method first
 * shows the view's loader. It then starts a repository request on the io scheduler and receives
 * the result on the main thread in a one-off observer, which is also handed to rememberObserver.
 * On success the observer hides the loader and moves the view to the matching confirmation step.
 * On error it hides the loader and shows the error's message.
 */
package com.veltaza.feedc.screens.reset_password

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.repository.AuthRepository
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ResetPasswordPresenter(context: Context, resetPasswordView: ResetPasswordView) :
    BasePresenter<ResetPasswordView>(context, resetPasswordView) {

    fun sendPhoneForReset(phone: String) {
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            // The loader is hidden only for a JsonObject response, and navigation also needs a
            // request_id field in it, so other responses leave the view on this screen.
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    view?.hideLoader()

                    if (json.has("request_id")) {
                        val requestId = json["request_id"].asString;
                        view?.navigateToPhoneConfirmation(phone, requestId)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // subscribeOn(io) moves the request off the UI thread, while observeOn(mainThread) makes
        // both callbacks, and so every view call in them, run on the UI thread.
        AuthRepository.restorePasswordWithPhone(phone)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

        rememberObserver(observer)
    }

    fun sendEmailForReset(emailText: String) {
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            // The body is ignored, and the view is sent to link confirmation with the email
            // exactly as the user typed it.
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                view?.navigateToLinkConfirmation(emailText)
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        AuthRepository.restorePasswordWitEmail(emailText)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

        rememberObserver(observer)
    }
}
