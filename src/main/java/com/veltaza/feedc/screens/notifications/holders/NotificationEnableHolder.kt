/*
 * Binds the row that controls push notifications. It fills the title and subtitle from K.string
 * and shows the current NotificationManager.isNotificationEnabled() value in a switch. A tap
 * anywhere on the row goes to onNotificationEnableClicked on the optional listener.
 */
package com.veltaza.feedc.screens.notifications.holders

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Notification
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.screens.notifications.OnNotificationClickListener

class NotificationEnableHolder(override val containerView: View,
                               private val notificationClickListener: OnNotificationClickListener?)
    : BaseViewHolder(containerView) {

    fun bind(notification: Notification?) {
        containerView.findViewById<TextView>(R.id.enable_push_title)?.text = K.string.pushNotifications()
        containerView.findViewById<TextView>(R.id.enable_push_subtitle)?.text = K.string.toGetNotifiedEnableNotifications()
        // With the switch not clickable it leaves taps to the row's click listener, so its checked
        // state only shows the value read during the last bind.
        containerView.findViewById<SwitchCompat>(R.id.enable_switch)?.isClickable = false
        containerView.findViewById<SwitchCompat>(R.id.enable_switch)?.isChecked = NotificationManager.isNotificationEnabled()

        itemView.setOnClickListener {
            notificationClickListener?.onNotificationEnableClicked()
        }
    }
}
