/*
 * Validates the entered login and password, then sends them through AuthRepository's login. The
 * request runs on the io scheduler and its result is delivered on the main thread to an anonymous
 * BaseRequestObserver. On success it stores the user id and token, parses the user, applies the
 * user's language and config, and logs sign-in analytics. It then calls requestNewConfig with the
 * next navigation step. On error it hides the loader, logs the failure reason and shows the
 * message on a field chosen by errorField.
 */
package com.veltaza.feedc.screens.login

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoginPresenter(context: Context, loginView: LoginView): BasePresenter<LoginView>(context, loginView) {

    private val interactor = AuthRepository

    fun login(email: String, password: String) {
        if (isValidCredentials(email, password)) {
            view?.showLoader()
            val callback = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    // Success handling runs only when the payload is a JsonObject; any other
                    // payload type does nothing here.
                    if (json is JsonObject) {
                        view?.hideLoader()
                        SharedPreferenceManager.userId = json["user_id"].asLong
                        SharedPreferenceManager.setToken(json["token"].asString)
                        val user = JsonUtils.GSON.fromJson(json["user"].asJsonObject, UserModel::class.java)
                        SystemUtils.changeLanguage(context, user?.languageCode)
                        ConfigManager.updateUserInfo(user)
                        // The sign-in method is inferred from which user field matches the entered login
                        if (user?.username == email) {
                            AnalyticsManager.getInstance(context)?.sendGeneralEvent("Successful Sign in", "Sign in", hashMapOf("Method" to "Username"))
                        } else if (user?.email == email) {
                            AnalyticsManager.getInstance(context)?.sendGeneralEvent("Successful Sign in", "Sign in", hashMapOf("Method" to "Email"))
                        } else {
                            AnalyticsManager.getInstance(context)?.sendGeneralEvent("Successful Sign in", "Sign in", hashMapOf("Method" to "Phone number"))
                        }
                        NewAnalyticsManager.sendLoginEvent()
                        // A should_change_password value of 1 sends the user to the
                        // change-password screen, passing the password they just typed; the return
                        // keeps the later requestNewConfig call from also navigating to the main
                        // screen.
                        if (json.has("should_change_password")) {
                            val mustChange = json["should_change_password"]
                            if (mustChange.asInt == 1) {
                                requestNewConfig {
                                    view?.navigateToChangePassword(password)
                                }
                                return
                            }
                        }
                        requestNewConfig {
                            view?.navigateToMainScreen()
                        }
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.hideLoader()
                    val text = error.localizedMessage
                    AnalyticsManager.getInstance(context)?.sendGeneralEvent("Failed Sign in", "Sign in", hashMapOf("Reason" to text))
                    // The message goes to the email field for "email" and the password field for
                    // "password"; any other value, or null, falls back to the general error.
                    if (errorField != null) {
                        when (errorField) {
                            "email" -> view?.showEmailError(text)
                            "password" -> view?.showPasswordError(text)
                            else -> view?.showError(text)
                        }
                    } else {
                        view?.showError(text)
                    }
                }
            }
            // Subscribing on io and observing on the main thread makes both callbacks, and their
            // view calls, run on the UI thread.
            interactor.login(email, password)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(callback)
            rememberObserver(callback)
        }
    }

    /**
     * Checks the email before the password, so when both are empty only the email error is shown;
     * for example, email "a" with password "" shows the password error and returns false.
     */
    fun isValidCredentials(email: String?, password: String?): Boolean {
        if (!email.isNullOrEmpty()) {
            if (!password.isNullOrEmpty()) {
                return true
            } else {
                view?.showPasswordError(K.string.errorPasswordRequired())
            }
        } else {
            view?.showEmailError(K.string.errorEmailRequired())
        }
        return false
    }
}
