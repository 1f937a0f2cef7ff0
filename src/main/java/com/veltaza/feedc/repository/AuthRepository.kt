/*
 * Builds request parameters for anonymous login, credential checks, login, sign-up, password
 * recovery, username updates and favourite categories, and passes each to a NetworkManager call,
 * returning the Single for the caller to subscribe to. Every builder starts from
 * JsonUtils.appendDeviceInfo(), and calls that change the user's data also add
 * appendCoreApiCredentials. Login and sign-up requests add a language: the stored app language, or
 * the K.string.kLanguageParameter() default when none is saved. Facebook login works differently:
 * it drives LoginManager, subscribes to the request itself, and stores the returned user id, token
 * and profile before notifying the caller's observer.
 */
package com.veltaza.feedc.repository

import android.app.Activity

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.Category
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object AuthRepository : BaseRepository() {

    /**
     * Sends only the device info, with no email, password or credentials.
     */
    fun anonimLogin() =
        NetworkManager.getInstance().anonimLogin(JsonUtils.appendDeviceInfo())

    fun checkEmail(email: String?): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        // This key is the only difference from checkUsername, since both requests go to the same
        // checkUser call.
        params.put("email", email)
        return NetworkManager.getInstance()?.checkUser(params)
    }

    fun checkUsername(username: String?): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        params.put("username", username)
        return NetworkManager.getInstance()?.checkUser(params)
    }

    fun login(email: String, password: String): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        params.put("email", email)
        params.put("password", password)
        // The saved app language wins, and the K string default is sent only when getAppLanguage()
        // returns null.
        params.put("language", SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter())
        return NetworkManager.getInstance()?.login(params)
    }

    fun updateUsername(username: String?, photo: String?): Single<Any>? {
        // Unlike login and sign-up, this request carries core API credentials, so it applies to
        // the signed-in account.
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params.put("username", username)
        // A null photo leaves the photo key out of the request entirely.
        photo?.let { params.put("photo", it) }
        return NetworkManager.getInstance()?.updateUser(params)
    }

    fun restorePasswordWitEmail(email: String): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        params.put("email", email)
        return NetworkManager.getInstance()?.restorePassword(params)
    }

    fun restorePasswordWithPhone(phone: String): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        params.put("phone", phone)
        return NetworkManager.getInstance()?.restorePassword(params)
    }

    fun confirmRestorePasswordWithCode(verifyRequestID: String?, code: String?): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        params.put("verify_request_id", verifyRequestID)
        params.put("verify_code", code)
        return NetworkManager.getInstance()?.confirmRestorePassword(params)
    }

    fun registerWithPhoneCode(
        firstName: String?,
        lastName: String?,
        password: String?,
        verifyRequestId: String?,
        code: String?
    ): Single<Any> {
        // Each optional field is added only when non-null, so missing values are omitted rather
        // than put as null, while language is always sent.
        val params = JsonUtils.appendDeviceInfo()
        password?.let { params.put("password", it) }
        firstName?.let { params.put("first_name", it) }
        lastName?.let { params.put("last_name", it) }
        verifyRequestId?.let { params.put("verify_request_id", it) }
        code?.let { params.put("verify_code", it) }
        params.put("language", SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter())

        return NetworkManager.getInstance().signupPhone(params)
    }

    fun registerWithEmail(
        firstName: String?,
        lastName: String?,
        password: String?,
        email: String?
    ): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        email?.let { params.put("email", it) }
        password?.let { params.put("password", it) }
        firstName?.let { params.put("first_name", it) }
        lastName?.let { params.put("last_name", it) }
        params.put("language", SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter())
        return NetworkManager.getInstance()?.signup(params)
    }

    /**
     * Sends the ids of the selected categories in list order under values, with type category; an
     * empty list sends an empty array.
     */
    fun setFavoritesCategories(selectedCategories: MutableList<Category>): Single<Any>? {
        val params = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        params.put("type", "category")
        val categoriesJsonArray = JsonArray()
        for (category in selectedCategories) {
            categoriesJsonArray.add(category.id)
        }
        params.put("values", categoriesJsonArray)
        return NetworkManager.getInstance()?.setFavourites(params)
    }

    fun sendPhone(phoneNumber: String?): Single<Any>? {
        val params = JsonUtils.appendDeviceInfo()
        params.put("phone", phoneNumber)
        return NetworkManager.getInstance()?.verifyPhone(params)
    }

    /**
     * Starts Facebook login asking for public_profile and email, and reports the outcome through
     * observer; the callback fires only once the activity forwards its result to callbackManager.
     */
    fun loginWithFacebook(activity: Activity, callbackManager: CallbackManager, observer: BaseRequestObserver?) {
        val loginManager = LoginManager.getInstance()
        // Close any previous Facebook session before starting a new login
        loginManager.logOut()
        loginManager.logInWithReadPermissions(activity, arrayListOf("public_profile", "email"))
        // Passing zero for both animations shows the login screen without a transition.
        activity.overridePendingTransition(0, 0)
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult?) {
                    if (result == null) {
                        return
                    }
                    val grantedPermissions = result.recentlyGrantedPermissions
                    // Returns silently when public_profile was not among the permissions granted
                    // in this login, so observer gets neither success nor error.
                    if (grantedPermissions == null || !grantedPermissions.contains("public_profile")) {
                        return
                    }
                    val params = JsonUtils.appendDeviceInfo()
                    // Wraps the caller's observer: it saves session data before passing the
                    // response on and forwards errors unchanged.
                    val requestObserver = object : BaseRequestObserver() {
                        override fun onRequestSuccess(json: Any) {
                            val jsonObject = json as? JsonObject
                            // A response that is not a JsonObject is dropped, and observer is not
                            // notified.
                            if (jsonObject != null) {
                                if (jsonObject.has("user_id")) {
                                    val id = jsonObject.get("user_id")

                                    // Each field is stored only if present, so a response without
                                    // token keeps whatever token was saved before.
                                    SharedPreferenceManager.setUserId(id.asLong )
                                }

                                if (jsonObject.has("token")) {
                                    val token = jsonObject.get("token")

                                    SharedPreferenceManager.setToken(token.asString)
                                }
                                if (jsonObject.has("user")) {
                                    val user = JsonUtils.GSON.fromJson(jsonObject.get("user").asJsonObject, UserModel::class.java)

                                    // Applies the user's language to the activity before the
                                    // profile is saved in ConfigManager.
                                    SystemUtils.changeLanguage(activity, user?.languageCode)
                                    ConfigManager.updateUserInfo(user)
                                }

                                observer?.onRequestSuccess(json)
                            }
                        }

                        override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                            observer?.onRequestError(error, code, errorField)
                        }
                    }
                    // With no access token, no request is sent and observer is never called.
                    result?.accessToken?.token?.let { token ->
                        //create request data from the AccessToken
                        params.put("fb_token", token)
                        params.put("language", SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter())

                        // The request runs on the io scheduler, and requestObserver, which touches
                        // the activity, runs on the main thread.
                        NetworkManager.getInstance()?.loginFacebook(params)?.subscribeOn(Schedulers.io())?.observeOn(
                            AndroidSchedulers.mainThread()
                        )?.subscribe(requestObserver)
                    }
                }

                override fun onCancel() {
                    // Cancellation reaches the caller as an error with a plain Exception and no
                    // code or field.
                    observer?.onRequestError(Exception(), null, null)
                }

                override fun onError(error: FacebookException?) {
                    observer?.onRequestError(error ?: Exception(), null, null)
                }
            })
    }
}
