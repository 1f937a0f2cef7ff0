/*
 * Screen contract the notification presenter drives: it shows or removes notifications, shows a
 * success message and toggles the empty state.
 */
package com.veltaza.feedc.screens.notifications

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Notification

interface NotificationView : BaseView {

    fun showNotifications(notifications: List<Notification>)

    fun showSuccessMessage(message: String?)

    fun removeNotification(notification: Notification)

    fun showEmptyNotifications()

    fun hideEmptyNotifications()
}
