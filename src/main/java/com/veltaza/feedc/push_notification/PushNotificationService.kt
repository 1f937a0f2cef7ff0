package com.veltaza.feedc.push_notification

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.screens.splash.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives pushes. The data carries "title", "body", "open" (a PushOpenType name, any case) and
 * "value_id". The tray notification opens SplashActivity with "open" as a PushOpenType and
 * "value_id" as a String, which MainActivity.onNewIntent turns into the screen to show.
 */
class PushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val open = PushOpenType.values().firstOrNull { it.name.equals(data["open"], true) }
        val intent = Intent(this, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open", open)
            putExtra("value_id", data["value_id"])
        }
        // Each push gets its own id, so a newer one neither replaces the older one nor its tap.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(K.string.pushNotifications()).build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_inbox)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, id, intent, flags))
            .build()
        notificationManager.notify(id, notification)

        // Badges: every push asks the server for both unread counts (chat messages read meanwhile
        // no longer count). Listeners touch views, so the counters change on the main thread.
        Handler(Looper.getMainLooper()).post { NotificationManager.checkNewMessages() }
    }

    companion object {
        const val CHANNEL_ID = "push_notifications"
    }
}
