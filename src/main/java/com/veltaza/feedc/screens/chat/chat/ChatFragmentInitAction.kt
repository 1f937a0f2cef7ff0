/*
 * A no-op action: invoking it returns at once.
 */
package com.veltaza.feedc.screens.chat.chat

internal object ChatFragmentInitAction: () -> Unit {
    override fun invoke() {
        return
    }
}
