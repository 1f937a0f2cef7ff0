/*
 * Runs the sign-up network calls: requesting an SMS code for a phone number, checking an email,
 * and registering with email. The form fields are kept on the presenter; firstName, lastName and
 * password are forwarded to the view or the repository, so they must be set before sendPhone or
 * registerWithEmail. Each call builds a BaseRequestObserver, runs the request on the io scheduler
 * with callbacks on the main thread, and passes the observer to rememberObserver. Errors that name
 * a field known to FieldErrorType are shown on that field; other errors are shown generally.
 */
package com.veltaza.feedc.screens.signup

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.FieldErrorType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignUpPresenter(context: Context, signUpView: SignUpView) : BasePresenter<SignUpView>(context, signUpView) {

    /**
     * This is filled from request_id in a successful sendPhone response and handed to the SMS
     * confirmation screen.
     */
    var verifyRequestId: String? = null

    var email: String? = null

    var firstName: String? = null

    var lastName: String? = null

    var password: String? = null

    var phoneNumber: String? = null

    private var authRepository: AuthRepository = AuthRepository

    /**
     * The loader is hidden first so a local validation failure doesn't leave it spinning.
     */
    override fun showError(message: String?) {
        hideLoader()
        super.showError(message)
    }

    fun sendPhone(number: String?) {
        // A null number or one shorter than three characters fails locally without a request. For
        // example, "12" goes straight to the else branch.
        if ((number != null && number.length >= 3)) {
            val observer = object : BaseRequestObserver(){
                override fun onRequestSuccess(json: Any) {
                    (json as? JsonObject)?.let {
                        view?.hideLoader()
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Tried to send the code",
                            "Register", hashMapOf("Successful or no" to
                            "Successful", "Phone number used" to number))
                        phoneNumber = number
                        // Without request_id the number is still stored but no navigation happens.
                        if(it.has("request_id")){
                            verifyRequestId =  it["request_id"].asString
                            view?.navigateToSmsCodeConfirmation(firstName, lastName, password, number, verifyRequestId)
                        }
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.hideLoader()
                    val errorMessage = error.localizedMessage
                    AnalyticsManager.getInstance(context)?.sendGeneralEvent("Tried to send the code",
                        "Register", hashMapOf("Successful or no" to "Unsuccessful",
                        "Reason" to errorMessage, "Phone number used" to number))
                    // Take errorField "phone": if FieldErrorType recognises it, the message goes
                    // under that field. An unknown or null field falls back to a general error.
                    val errorResponse = FieldErrorType.getErrorFieldOrNull(errorField)
                    if (errorResponse != null) {
                        view?.showValidationError(errorMessage, errorResponse)
                    } else {
                        view?.showError(errorMessage)
                    }
                }

            }
            // If the repository returns null, no subscription is made, but the observer is still
            // remembered.
            authRepository.sendPhone(number)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            rememberObserver(observer)
        } else {
            showError(K.string.baseSignigFlowPhoneError())
        }
    }

    fun checkEmail(email: String?) {
        // This is the only request that calls onClear before starting.
        onClear()
        val observer = object : BaseRequestObserver(){
            override fun onRequestSuccess(json: Any) {
                view?.showValidationSuccess(FieldErrorType.EMAIL)
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // Errors whose code is null are dropped, so the email field shows neither success
                // nor error.
                if(code != null){
                    view?.showValidationError(error.localizedMessage, FieldErrorType.EMAIL)
                }
            }

        }
        authRepository.checkEmail(email)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun registerWithEmail(email: String?) {
        val observer = object: BaseRequestObserver(){
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let {
                    view?.hideLoader()
                    AnalyticsManager.getInstance(context)?.sendGeneralEvent("Registered", "Register",
                            hashMapOf("How" to "With Email"))
                    // The user id and token are saved before the user object is parsed. The parsed
                    // user then sets the app language, config user info and the sign-up analytics
                    // event.
                    SharedPreferenceManager.setUserId(it["user_id"].asLong)
                    SharedPreferenceManager.setToken(it["token"].asString)
                    val userModel: UserModel? = JsonUtils.GSON.
                            fromJson(it["user"].asJsonObject, UserModel::class.java)
                    SystemUtils.changeLanguage(context, userModel?.languageCode)
                    ConfigManager.updateUserInfo(userModel)
                    NewAnalyticsManager.sendSignUpEvent(userModel, NewAnalyticsManager.SignupType.EMAIL)
                    // Navigation waits until requestNewConfig invokes its callback, so location
                    // linking opens only after that request finishes.
                    requestNewConfig {
                        view?.hideLoader()
                        view?.navigateToLinkLocation()
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                val errorMessage = error.localizedMessage
                AnalyticsManager.getInstance(context)?.sendGeneralEvent("Could not register", "Register",
                        hashMapOf("Reason" to errorMessage))
                val errorResponse = FieldErrorType.getErrorFieldOrNull(errorField)
                if (errorResponse != null) {
                    view?.showValidationError(errorMessage, errorResponse)
                } else {
                    view?.showError(errorMessage)
                }
            }

        }
        // Only the email comes in as an argument. The names and password are read from the
        // presenter's fields.
        authRepository.registerWithEmail(firstName, lastName, password, email)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }
}
