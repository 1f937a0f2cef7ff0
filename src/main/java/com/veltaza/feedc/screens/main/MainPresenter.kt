/*
 * Opens the socket connection when the presenter is built. On request it fetches the current
 * Firebase Messaging token and passes it to NotificationManager.
 */
package com.veltaza.feedc.screens.main

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.push_notification.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging

class MainPresenter(context: Context, view: MainView) : BasePresenter<MainView>(context, view) {

    init {
        SocketManager.connect()
    }

    fun sendPushToken() {
        // Only a success listener is attached, so a failed token lookup sends nothing.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            NotificationManager.sendPushToken(context, token)
        }
    }
}
