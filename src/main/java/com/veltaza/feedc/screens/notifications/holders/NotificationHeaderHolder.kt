/*
 * Binds a section header row by copying the notification's title into the date label; a null
 * notification or title leaves the label empty.
 */
package com.veltaza.feedc.screens.notifications.holders

import android.view.View
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Notification

class NotificationHeaderHolder(override val containerView: View) : BaseViewHolder(containerView) {

    fun bind(notification: Notification?) {
        containerView.findViewById<TextView>(R.id.notifications_date)?.text = notification?.title
    }
}
