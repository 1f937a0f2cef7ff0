/*
 * Sends the new phone number through SettingsRepository and validates the user's input for the
 * fragment. The request result comes back on the main thread, and the presenter passes it to the
 * view as navigation or as an error.
 */
package com.veltaza.feedc.screens.settings.phone_number

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.PhoneValidator
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PhoneNumberPresenter : BasePresenter<PhoneNumberView> {
    constructor(context: Context, view: PhoneNumberView) : super(context, view)

    fun sendPhone(phone: String?) {
        val observer = object : BaseRequestObserver() {
            // Only a JsonObject response hides the loader, and navigation also requires a
            // "request_id" field; other successes make no further view call.
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    view?.hideLoader()
                    if (json.has("request_id")) {
                        val verifyRequestId = json.get("request_id").asString
                        view?.navigateToSmsCodeConfirmation(phone, verifyRequestId)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        // The request runs on the IO scheduler and results are delivered on the main thread for
        // view updates; a null observable means no request is made.
        SettingsRepository.sendPhoneToChange(phone)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun isValidPhone(codeName: String?, phone: String?): Boolean {
        // A null or empty country code or phone returns false before PhoneValidator is called.
        return codeName != null && codeName.isNotEmpty() && phone != null && phone.isNotEmpty() && PhoneValidator.validatePhoneNumber(phone, codeName)
    }
}
