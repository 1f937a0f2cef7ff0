/*
 * Callbacks that notification cells raise for a tap, an options tap, or enabling push.
 */
package com.veltaza.feedc.screens.notifications

import com.veltaza.feedc.models.Notification

interface OnNotificationClickListener {

    fun onNotificationClicked(notification: Notification?)

    fun onNotificationOptionsClicked(notification: Notification?)

    fun onNotificationEnableClicked()
}
