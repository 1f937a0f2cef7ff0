/*
 * Badge counts come in from checkNewMessages, which fetches both counts and assigns them on the
 * main thread, or from callers using the setters; listeners receive the pair as (notifications,
 * messages). sendPushToken records the token with AnalyticsManager and posts it along with device
 * info, ignoring the reply. isNotificationEnabled reads App.appContext, so it depends on
 * App.onCreate having run.
 */
package com.veltaza.feedc.push_notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.veltaza.feedc.application.App
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Holds the unread counters behind the Activity and Chats badges. Every change of a counter is
 * passed to all registered listeners.
 */
object NotificationManager {

    interface NewNotificationsListener {
        fun handleNewNotifications(newNotifications: Int, newMessages: Int)
    }

    private val listeners = ArrayList<NewNotificationsListener>()

    var newMessages: Int = 0
        /**
         * JvmName frees the name getNewMessages for the explicit function below.
         */
        @JvmName("newMessages") get
        set(value) {
            field = value
            notifyListeners()
        }

    var newNotifications: Int = 0
        /**
         * The setter is renamed so that setNewNotifications(Int) below can exist; every assignment
         * notifies, even when the value is unchanged.
         */
        @JvmName("newNotificationsCount") set(value) {
            field = value
            notifyListeners()
        }

    /**
     * Whether the user lets the app post notifications at all (system setting).
     */
    val isNotificationEnabled: Boolean
        /**
         * The renamed getter avoids a clash with the function isNotificationEnabled() below.
         */
        @JvmName("notificationEnabled") get() = NotificationManagerCompat.from(App.appContext).areNotificationsEnabled()

    fun getNewMessages(): Int = newMessages

    fun setNewNotifications(count: Int) {
        newNotifications = count
    }

    fun isNotificationEnabled(): Boolean = isNotificationEnabled

    fun setNotificationsListener(listener: NewNotificationsListener) {
        // contains uses equals, so a listener that is already registered is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeNotificationsListener(listener: NewNotificationsListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        // Iterates over a copy, so a listener may remove itself during the callback without
        // breaking the loop.
        listeners.toList().forEach { it.handleNewNotifications(newNotifications, newMessages) }
    }

    fun sendPushToken(context: Context, token: String?) {
        AnalyticsManager.getInstance(context).setMixpanelPushToken(token)
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        token?.let { parameters["push_token"] = it }
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {}
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {}
        }
        // There is no observeOn here, so the empty observer is called off the main thread and the
        // result is dropped.
        NetworkManager.getInstance().sendPushToken(parameters).subscribeOn(Schedulers.io()).subscribe(observer)
    }

    /**
     * Asks the server how many chat messages and notifications are unread ({"count": n,
     * "notifications_count": m}) and updates the badge.
     */
    fun checkNewMessages() {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Each key is checked on its own, so a missing key leaves its counter as it was.
                if (json is JsonObject && json.has("count") && json["count"].isJsonPrimitive) {
                    newMessages = json["count"].asInt
                }
                if (json is JsonObject && json.has("notifications_count") && json["notifications_count"].isJsonPrimitive) {
                    // Two keys mean two notifications: starting from (0, 0), {count: 3,
                    // notifications_count: 5} reaches listeners as (0, 3), then (5, 3).
                    newNotifications = json["notifications_count"].asInt
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {}
        }
        // observeOn moves the setters, and with them the listeners, onto the main thread.
        NetworkManager.getInstance().getUnreadMessages(parameters).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
    }

    fun removeAllNotification(context: Context) {
        // Clears every notification the app has posted, including the push ones.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
