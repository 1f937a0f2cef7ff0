/*
 * Builds account and settings requests, such as profile, phone, email, password, preference,
 * privacy and notification updates, and passes them to NetworkManager, mostly its updateUser call.
 * Each method starts from a map made by appending device info and core API credentials, adds its
 * own keys, and returns the resulting Single, except logout, which subscribes itself. Boolean
 * settings are encoded as 1 or 0. Several methods read the cached user model from ConfigManager to
 * decide what to send, such as whether a photo changed or whether a password is required. No
 * fields are declared here, so calls are independent of one another.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.SystemUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object SettingsRepository: BaseRepository() {
    /**
     * The caller's observer is optional. The request is sent and subscribed here, so nothing is
     * returned.
     */
    fun logout(observer: BaseRequestObserver?) {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["device_id"] = SystemUtils.getDeviceID()

        // The wrapper runs the local logout on both success and error before forwarding to the
        // caller, so the session is cleared even when the server call fails. The argument is true
        // only when no observer was supplied.
        val innerObserver = object: BaseRequestObserver() {
            override fun onRequestSuccess(response: Any) {
                SystemUtils.logout(observer == null)
                observer?.onRequestSuccess(response)
            }

            override fun onRequestError(error: Throwable, errorCode: Int?, errorField: String?) {
                SystemUtils.logout(observer == null)
                observer?.onRequestError(error, errorCode, errorField)
            }
        }

        // The network work is subscribed on the io scheduler, and both callbacks are delivered on
        // the Android main thread.
        NetworkManager.getInstance().logout(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(innerObserver)
    }

    /**
     * Each argument that is null is left out, so only the supplied fields are changed. Note that
     * bio is sent under the about key.
     */
    fun updateUserProfile(
        firstName: String?,
        username: String?,
        website: String?,
        bio: String?,
        photo: String?,
        cover: String?
    ): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())

        if (firstName != null) request["first_name"] = firstName
        if (username != null) request["username"] = username
        if (bio != null) request["about"] = bio
        if (website != null) request["website"] = website
        // Photo and cover are sent only when they differ from the cached user model. If no model
        // is cached, the comparison is against null, so any non-null value is sent.
        if (photo != null && photo != (ConfigManager.getUserModel()?.photo)) request["photo"] = photo
        if (cover != null &&cover != (ConfigManager.getUserModel()?.cover)) request["cover"] = cover

        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updatePhoneNumber(verifyRequestId: String?, smsCode: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["verify_request_id"] = verifyRequestId
        request["verify_code"] = smsCode
        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updateAutoPlay(autoPlayLte: Boolean): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        // For example, true is sent as 1 and false as 0. The same encoding is used by the other
        // toggle updates below.
        request["lte_autoplay"] = if(autoPlayLte) 1 else 0
        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updateUserPlace(placeID: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["place_id"] = placeID
        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updateSensitiveContent(sensitiveContent: Boolean): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["hide_sensitive_content"] = if(sensitiveContent) 1 else 0
        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updatePrivacyPolicyChanged(changed: Boolean): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["privacy_policy_changed"] = if(changed) 1 else 0
        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updateLanguageCode(languageCode: String): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        request["language"] = languageCode
        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun updateTheme(theme: Theme): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())
        // The enum constant's name is sent lowercased. For example, a constant named LIGHT would
        // be sent as light.
        request["theme"] = theme.name.toLowerCase()
        return NetworkManager.getInstance()?.updateUser(request)
    }

    /**
     * Unlike the other updates, this goes to verifyPhone. It supplies the phone number that
     * updatePhoneNumber later confirms with a request id and code.
     */
    fun sendPhoneToChange(phone: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())

        request["phone"] = phone

        return NetworkManager.getInstance()?.verifyPhone(request)
    }

    fun changeEmail(email: String?, password: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(
            JsonUtils.appendDeviceInfo())

        request["email"] = email

        // The current password is required unless the cached user model reports a Facebook
        // connection equal to 1. A missing model compares as not equal, so the password is then
        // included.
        if (ConfigManager.getUserModel()?.isConnectedToFacebook != 1) {
            request["current_password"] = password
        }

        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun changePassword(current: String?, s: String?): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        request["current_password"] = current
        request["password"] = s

        return NetworkManager.getInstance()?.updateUser(request)
    }

    /**
     * The password is included under the same Facebook-connection rule as changeEmail, and a null
     * reason is sent as an empty string.
     */
    fun deleteAccount(reason: String?, password: String): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        if (ConfigManager.getUserModel()?.isConnectedToFacebook != 1) {
            request["current_password"] = password
        }

        request["reason"] = reason ?: ""

        return NetworkManager.getInstance()?.deleteUser(request)
    }

    fun getBlockedUsers(): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        return NetworkManager.getInstance()?.getBlockedUsers(request)
    }

    fun getHiddenUsers(): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        return NetworkManager.getInstance()?.getHiddenUsers(request)
    }

    fun updateChatPermission(chatPermision: String): Single<Any>? {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        request["chat_permission"] = chatPermision

        return NetworkManager.getInstance()?.updateUser(request)
    }

    fun getHelpCenterChatID(): Single<Any> {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        return NetworkManager.getInstance().getHelpChatID(request)
    }

    fun getFeedbackChatID(): Single<Any> {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        return NetworkManager.getInstance().getFeedbackChatID(request)
    }

    fun reportProblem(reason: String, text: String?): Single<Any> {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        request["reason"] = reason
        text?.let { request["text"] = it }

        return NetworkManager.getInstance().reportAboutProblem(request)
    }

    /**
     * The request and its Single are rebuilt on every read of this property, so each access
     * produces a fresh call.
     */
    val notificationSettings: Single<Any> get() {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        return NetworkManager.getInstance().getNotificationSettings(request)
    }

    /**
     * The type is optional and is added only when non-null, while enabled is always sent as 1 or
     * 0.
     */
    fun updateNotificationSettings(type: String?, isEnabled: Boolean): Single<Any> {
        val request = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

        type?.let {
            request["type"] = it
        }
        request["enabled"] = if (isEnabled) 1 else 0

        return NetworkManager.getInstance().updateNotificationSettings(request)
    }
}
