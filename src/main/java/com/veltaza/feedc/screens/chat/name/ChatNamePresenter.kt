/*
 * Checks the entered group name. Null or empty text shows an error on the view, and anything else,
 * including only spaces, goes to confirm.
 */
package com.veltaza.feedc.screens.chat.name

import android.content.Context
import android.text.TextUtils

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter

class ChatNamePresenter(context: Context, view: ChatNameView) : BasePresenter<ChatNameView>(context, view) {

    fun submit(text: CharSequence) {
        if (TextUtils.isEmpty(text)) {
            view?.showError(K.string.editGroupName())
            return
        }

        view?.confirm(text)
    }

}
