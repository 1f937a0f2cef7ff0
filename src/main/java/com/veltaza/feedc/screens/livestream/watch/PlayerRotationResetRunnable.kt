/*
 * A delayed step that re-allows rotation on the parent activity and silently drops any Throwable
 * the call raises.
 */
package com.veltaza.feedc.screens.livestream.watch

import com.veltaza.feedc.extensions.allowRotation

class PlayerRotationResetRunnable(val listener: OrientationToggleListener): Runnable {
    override fun run() {
        try {
            listener.fragment.getParentActivity()?.allowRotation()
        } catch (ex: Throwable) {
        }

    }
}
