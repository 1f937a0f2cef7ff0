/*
 * Cancels the timer and ignores any throwable the call raises.
 */
package com.veltaza.feedc.extensions

import java.util.Timer

fun Timer.tryToCancel() {
    try {
        cancel()
    } catch (ignored: Throwable) {
    }
}
