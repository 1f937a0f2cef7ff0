/*
 * Loads notifications and sends an action on one of them. Each call builds parameters from
 * appendCoreApiCredentials wrapped around appendDeviceInfo, then returns NetworkManager's Single,
 * or null when getInstance() yields null.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils

import io.reactivex.Single

object NotificationRepository: BaseRepository() {

    fun loadNotifications(): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        return NetworkManager.getInstance()?.getNotifications(parameters)
    }

    fun actionNotification(action: String?, notificatioID: Long?): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        parameters["action"] = action
        // Both keys are added even when their values are null.
        parameters["notification_id"] = notificatioID
        return NetworkManager.getInstance()?.actionNotification(parameters)
    }
}
