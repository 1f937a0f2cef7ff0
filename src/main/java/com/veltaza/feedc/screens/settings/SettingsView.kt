/*
 * Callbacks SettingsPresenter uses to show cache size and open chats.
 */
package com.veltaza.feedc.screens.settings

import com.veltaza.feedc.base.BaseView

interface SettingsView : BaseView {

    fun setCacheSize(sizeString: String)
    fun navigateToChat(chatID: Long)
}
