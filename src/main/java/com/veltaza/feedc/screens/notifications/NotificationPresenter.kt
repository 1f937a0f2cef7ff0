/*
 * Fetches the notification list and sends actions on single notifications through the repository,
 * then pushes each outcome to the attached NotificationView. Both requests show the loader first,
 * are subscribed on the IO scheduler, deliver results on the Android main thread and hand their
 * observer to rememberObserver. An action response can remove the cell, reload the whole list
 * through loadNotifications, or show a message.
 */
package com.veltaza.feedc.screens.notifications

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Notification
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.NotificationRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotificationPresenter(context: Context, repliesView: NotificationView) : BasePresenter<NotificationView>(context, repliesView) {

    private val repository = NotificationRepository

    /**
     * An error still hands the view an empty list and the empty state, so the old items are
     * replaced rather than kept.
     */
    fun loadNotifications() {
        getView()?.showLoader()
        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    getView()?.hideLoader()
                    json.apply {
                        if (has("notifications")) {
                            val data: List<Notification> =
                                JsonUtils.GSON.fromJson(json["notifications"], object : TypeToken<List<Notification>>() {}.type)
                            // The list is pushed before the empty state is toggled, so an empty
                            // response shows both an empty list and the placeholder.
                            getView()?.showNotifications(data)
                            if (data.isEmpty()) {
                                getView()?.showEmptyNotifications()
                            } else {
                                getView()?.hideEmptyNotifications()
                            }
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                getView()?.hideLoader()
                getView()?.showNotifications(emptyList())
                getView()?.showEmptyNotifications()
            }
        }

        // subscribeOn moves the request onto the IO pool, while observeOn keeps the callbacks on
        // the main thread where the view calls are made.
        repository.loadNotifications()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(o)

        rememberObserver(o)
    }

    fun actionNotification(action: Notification.Action, notification: Notification) {
        getView()?.showLoader()

        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    getView()?.hideLoader()
                    json.apply {
                        // Each flag is checked on its own, so one response may remove the cell,
                        // reload the list and show a message; only the value 1 triggers the first
                        // two.
                        if (has("remove_cell") && this["remove_cell"].asInt == 1) {
                            getView()?.removeNotification(notification)
                        }
                        if (has("update_list") && this["update_list"].asInt == 1) {
                            loadNotifications()
                        }
                        if (has("message")) {
                            getView()?.showSuccessMessage(this["message"].asString)
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                getView()?.hideLoader()
                getView()?.showError(error.localizedMessage)
            }
        }

        // The request is keyed by the values carried in the Action, not by the notification
        // argument, which is used only to remove the cell.
        repository?.actionNotification(action.action, action.notificationID)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(o)

        rememberObserver(o)
    }
}
