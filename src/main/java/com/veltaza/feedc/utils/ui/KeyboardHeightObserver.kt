package com.veltaza.feedc.utils.ui

/**
 * Told by KeyboardHeightProvider whenever the soft keyboard height changes; 0 means hidden.
 */
interface KeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
