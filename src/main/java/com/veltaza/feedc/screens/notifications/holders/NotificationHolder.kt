/*
 * Binds one notification row: avatar, title, an optional description and an optional relative
 * time, plus two click targets. Each optional label is made visible when it has data and gone when
 * it doesn't, because a reused holder would otherwise keep the previous row's visibility. The row
 * and the options icon both report the same notification, which may be null, to the listener. When
 * the holder is recycled, the avatar view is passed to ImageUtils.clearResources before the base
 * class's recycle handling.
 */
package com.veltaza.feedc.screens.notifications.holders

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Notification
import com.veltaza.feedc.screens.notifications.OnNotificationClickListener
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class NotificationHolder(private val context: Context,
                         override val containerView: View,
                         private var notificationClickListener: OnNotificationClickListener?)
    : BaseViewHolder(containerView) {

    private val resources: Resources = context.resources

    fun bind(notification: Notification?) {

        val image = containerView.findViewById<SelectableRoundedImageView>(R.id.riv_itemNotification_image)
        ImageUtils.loadAvatar(image, notification?.photo)
        containerView.findViewById<TextView>(R.id.tv_notificationItem_title)?.text = notification?.title
        // TextUtils.isEmpty treats null and "" alike, so a null notification, a null subtitle and
        // a blank subtitle all hide the description.
        if (!TextUtils.isEmpty(notification?.subtitle)) {
            containerView.findViewById<TextView>(R.id.tv_notificationItem_description)?.visible()
            containerView.findViewById<TextView>(R.id.tv_notificationItem_description)?.text = notification?.subtitle
        } else containerView.findViewById<TextView>(R.id.tv_notificationItem_description)?.gone()
        if (notification?.timestamp != null) {
            containerView.findViewById<TextView>(R.id.tv_notificationItem_subtitle)?.visible()
            // The stored timestamp is scaled by 1000 before getRelativeTime, so 90 becomes 90000;
            // the 1000L literal keeps the product a Long.
            containerView.findViewById<TextView>(R.id.tv_notificationItem_subtitle)?.text = DateUtils.getRelativeTime(notification.timestamp!! * 1000L)
        } else containerView.findViewById<TextView>(R.id.tv_notificationItem_subtitle)?.gone()
        // Both listeners are set again on every bind, so a reused holder reports the notification
        // it was last bound to.
        containerView.findViewById<ImageView>(R.id.notification_options)?.setOnClickListener {
            notificationClickListener?.onNotificationOptionsClicked(notification)
        }
        itemView.setOnClickListener {
            notificationClickListener?.onNotificationClicked(notification)
        }
    }

    override fun onViewHolderRecycled() {
        // The image is cleared before super so the base handling runs after this row's avatar is
        // released.
        ImageUtils.clearResources(containerView.findViewById<SelectableRoundedImageView>(R.id.riv_itemNotification_image))
        super.onViewHolderRecycled()
    }
}
