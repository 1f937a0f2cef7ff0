package com.veltaza.feedc.utils.ui

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Measures the soft keyboard with an invisible, zero-width popup that resizes with the keyboard:
 * the keyboard height is the screen height minus the bottom of the popup's visible frame. The
 * activity's own window is not resized, so this works whatever its softInputMode is.
 */
class KeyboardHeightProvider(private val activity: Activity?) : PopupWindow(activity) {

    private var observer: KeyboardHeightObserver? = null
    private var lastHeight = -1
    private val popupView: View = View(activity)
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { handleOnGlobalLayout() }

    init {
        contentView = popupView
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0))
        popupView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Shows the measuring popup once the activity's window can take it.
     */
    fun start() {
        val parentView = activity?.findViewById<View>(android.R.id.content) ?: return
        if (!isShowing && parentView.windowToken != null) {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun close() {
        observer = null
        popupView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        dismiss()
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    private fun handleOnGlobalLayout() {
        val screenHeight = activity?.window?.decorView?.rootView?.height ?: return
        val visibleFrame = Rect()
        popupView.getWindowVisibleDisplayFrame(visibleFrame)
        val keyboardHeight = (screenHeight - visibleFrame.bottom).coerceAtLeast(0)
        if (keyboardHeight != lastHeight) {
            lastHeight = keyboardHeight
            observer?.onKeyboardHeightChanged(keyboardHeight, activity.resources.configuration.orientation)
        }
    }
}
