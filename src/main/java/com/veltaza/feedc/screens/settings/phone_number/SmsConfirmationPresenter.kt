/*
 * Drives an SMS code screen: depending on the confirmation type, it either submits an entered code
 * or asks for a new one, and reports the result to the view. The caller sets the mutable fields
 * before calling sendCode or resend. verifyRequestId links a code to the request that sent it, and
 * each resend whose response carries a new id replaces it. Each call shows the loader, builds an
 * observer, subscribes to the repository call chosen by type, and hands the observer to
 * rememberObserver. A successful sendCode then stores session data or updates the cached user,
 * depending on the type.
 */
package com.veltaza.feedc.screens.settings.phone_number

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class SmsConfirmationPresenter(context: Context, view: SmsConfirmationView) : BasePresenter<SmsConfirmationView>(context, view) {

    /**
     * Sent along with the code by sendCode for SIGN_UP, CHANGE_PHONE and FORGOT_PASSWORD_PHONE.
     * Overwritten only when a resend response contains request_id.
     */
    var verifyRequestId: String? = null
    var email: String? = null
    var phone: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var password: String? = null
    /**
     * Passed to returnBackSuccess on every success path of sendCode, but only the
     * FORGOT_PASSWORD_PHONE path assigns it, from the response, so the other paths pass whatever
     * the caller set.
     */
    var currentPassword: String? = null

    /**
     * The code is forwarded unchanged, null included. Types other than the three handled here
     * start no request, though the loader is still shown and the observer still remembered.
     */
    fun sendCode(code: String?, smsConfirmationType: SmsConfirmationFragment.SmsConfirmationType) {
        view?.showLoader()

        val observer = object : BaseRequestObserver() {

            override fun onRequestSuccess(json: Any) {
                // Only a JsonObject body is acted on; any other success body leads to no view
                // callback.
                if (json is JsonObject) {
                    view?.hideLoader()
                    when (smsConfirmationType) {
                        SmsConfirmationFragment.SmsConfirmationType.SIGN_UP -> {
                            AnalyticsManager.getInstance(context)?.sendGeneralEvent(
                                name = "Code entered",
                                category = "Phone Verification",
                                data = hashMapOf("Correct or no" to "Correct"))

                            AnalyticsManager.getInstance(context)?.sendGeneralEvent(
                                name = "Registered",
                                category = "Phone Verification",
                                data = hashMapOf("How" to "With Phone"))

                            AnalyticsManager.getInstance(context)?.sendGeneralEvent(
                                name = "Verified phone number",
                                category = "Phone Verification",
                                data = null)

                            // Gson's JsonObject.get returns null for a missing member, so a
                            // response without user_id or token throws here before anything else
                            // on this path runs.
                            SharedPreferenceManager.setUserId((json["user_id"].asLong))
                            SharedPreferenceManager.setToken(json["token"].asString)
                            val user = JsonUtils.getGSON().fromJson(json["user"], UserModel::class.java)
                            SystemUtils.changeLanguage(context, user?.languageCode)
                            ConfigManager.updateUserInfo(user)
                            NewAnalyticsManager.sendSignUpEvent(user, NewAnalyticsManager.SignupType.PHONE)
                            // Navigation waits until requestNewConfig invokes this callback, after
                            // the language and user info above have been applied.
                            requestNewConfig {
                                view?.hideLoader()
                                view?.returnBackSuccess(currentPassword)
                            }
                        }
                        SmsConfirmationFragment.SmsConfirmationType.CHANGE_PHONE -> {
                            // The response body is not read on this path. The cached user is
                            // patched locally with the new phone and a verified flag of 1. If no
                            // user is cached, updateUserInfo is skipped but the event is still
                            // posted with null.
                            var user = ConfigManager.getUserModel()
                            user?.phone = phone
                            user?.isPhoneVerified = 1
                            user?.let {
                                ConfigManager.updateUserInfo(it)
                            }
                            EventBus.getDefault().post(ChangeUserProfileEvent(user))
                            view?.returnBackSuccess(currentPassword)
                        }
                        SmsConfirmationFragment.SmsConfirmationType.FORGOT_PASSWORD_PHONE -> {
                            SharedPreferenceManager.setUserId((json["user_id"].asLong))
                            SharedPreferenceManager.setToken(json["token"].asString)
                            // The response's current_password is kept in the field and passed
                            // back, so the caller receives a value the user never typed.
                            currentPassword = json["current_password"].asString
                            view?.returnBackSuccess(currentPassword)
                        }
                        else -> {}
                    }
                }
            }

            // Analytics are sent only for SIGN_UP. A non-null code sends the message to the code
            // field; a null code sends it to the general error display.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                when (smsConfirmationType) {
                    SmsConfirmationFragment.SmsConfirmationType.SIGN_UP -> {
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent(
                            name = "Could not register",
                            category = "Phone Verification",
                            data = hashMapOf("Reason" to error.localizedMessage)
                        )
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent(
                            name = "Code entered",
                            category = "Phone Verification",
                            data = hashMapOf("Correct or no" to "Incorrect")
                        )
                    }
                    else -> {}
                }
                view?.hideLoader()
                if (code != null) {
                    view?.showCodeFieldError(error.localizedMessage)
                } else {
                    view?.showError(error.localizedMessage)
                }
            }
        }

        // subscribeOn still moves the subscription onto the io scheduler even though it comes
        // after observeOn, while observeOn delivers the callbacks on the main thread.
        when (smsConfirmationType) {
            SmsConfirmationFragment.SmsConfirmationType.SIGN_UP ->
                AuthRepository.registerWithPhoneCode(firstName, lastName, password, verifyRequestId, code)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer)

            // With the safe calls, a null returned by the repository means no request is made and
            // the observer is never subscribed.
            SmsConfirmationFragment.SmsConfirmationType.CHANGE_PHONE -> {
                SettingsRepository
                    .updatePhoneNumber(verifyRequestId, code)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            }

            SmsConfirmationFragment.SmsConfirmationType.FORGOT_PASSWORD_PHONE -> {
                AuthRepository
                    .confirmRestorePasswordWithCode(verifyRequestId, code)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            }
            else -> {}
        }
        // Reached for every type, including those that subscribed nothing.
        rememberObserver(observer)
    }

    /**
     * Reuses the screen's type to pick how the code is requested again. FORGOT_PASSWORD_LINK is
     * handled here but not in sendCode.
     */
    fun resend(smsConfirmationType: SmsConfirmationFragment.SmsConfirmationType) {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {

            override fun onRequestSuccess(json: Any) {
                // If request_id is absent, the previous verifyRequestId stays, and the next
                // sendCode pairs the code with that older id.
                val asJsonObject = (json as? JsonObject)
                if (asJsonObject != null) {
                    view?.hideLoader()
                    if (asJsonObject.has("request_id")) {
                        verifyRequestId = asJsonObject["request_id"].asString
                    }
                }
            }

            // Resend failures always use the general error display, never the code-field error.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        when (smsConfirmationType) {
            SmsConfirmationFragment.SmsConfirmationType.SIGN_UP -> {
                AuthRepository.sendPhone(phone)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            }
            SmsConfirmationFragment.SmsConfirmationType.FORGOT_PASSWORD_LINK -> {
                // A null email means no request is made; the same applies to a null phone in
                // FORGOT_PASSWORD_PHONE.
                email?.let {
                    AuthRepository.restorePasswordWitEmail(it)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribe(observer)
                }
            }
            SmsConfirmationFragment.SmsConfirmationType.CHANGE_PHONE -> {
                SettingsRepository.sendPhoneToChange(phone)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            }
            SmsConfirmationFragment.SmsConfirmationType.FORGOT_PASSWORD_PHONE -> {
                phone?.let {
                    AuthRepository.restorePasswordWithPhone(it)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribe(observer)
                }
            }
            else -> {}
        }
        rememberObserver(observer)
    }
}
