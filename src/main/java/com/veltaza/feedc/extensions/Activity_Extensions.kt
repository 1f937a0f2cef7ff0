/*
 * Extension functions that give every Activity shared helpers for screen orientation, status bar
 * icon style, snackbars, launch flags, touch blocking, keyboard visibility tracking,
 * keep-screen-on and launch transitions. Each helper acts on the Activity's own window or content
 * view. The snackbar helpers and the keyboard listener find their host view through
 * getContentView. disableRepeatClicks pairs blockUserInteraction with a delayed
 * unBlockUserInteraction.
 */
package com.veltaza.feedc.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.utils.view.snackbars.ActionSnackBar
import com.veltaza.feedc.utils.view.snackbars.MultipleActionSnackBar
import com.google.android.material.snackbar.Snackbar

// View
fun Activity.getContentView(): View? {
    // The content view is looked up through the Activity first, then through the window's decor
    // view, and null is returned only if both lookups fail.
    return this.findViewById(android.R.id.content)
        ?: window.decorView.findViewById(android.R.id.content)
}

// Orientation
fun Activity.setPortrait() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
fun Activity.setLandscape() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
}
fun Activity.allowRotation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

//Status bar
fun Activity.setLightStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Assigning the flag by itself clears any other visibility flags set earlier, whereas
        // setDarkStatusBar below removes only the light-status-bar bit.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
fun Activity.setDarkStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

// SnackBars
fun Activity.showSnackBarError(root: View?, message: String?) {
    val view = root ?: getContentView()
    if (view != null && message != null) {
        val snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // Both colors are read with the non-themed getColor overload.
        snackBar.view.setBackgroundColor(resources.getColor(R.color.primary))
        val textView = snackBar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView?.setTextColor(resources.getColor(android.R.color.white))
        snackBar.show()
    }
}
fun Activity.showSnackBarWithAction(parent: View?, text: CharSequence, subtitle: CharSequence? = null, actionText: CharSequence? = null,
                              iconResID: Int = 0, iconColorResID: Int = 0, bottomOffset: Int = 0, durationMs: Int = 0, action: (() -> Unit)? = null) {
    // Only a ViewGroup can host these custom snackbars, so if neither lookup yields one, nothing
    // is shown.
    val view = (parent?.findSuitableParentForSnackBar() ?: getContentView())
    if (view is ViewGroup) {
        ActionSnackBar.make(view, text, subtitle, actionText, iconResID, iconColorResID, bottomOffset, durationMs, action).show()
    }
}
fun Activity.showSnackBarWithMultipleActions(parent: View?, text: CharSequence, iconResID: Int = 0, iconColorResID: Int = 0,
        bottomOffset: Int = 0, durationMs: Int = 0, positiveActionText: CharSequence? = null, positiveAction: (() -> Unit)? = null,
        negativeActionText: CharSequence? = null, negativeAction: (() -> Unit)? = null) {
    val view = (parent?.findSuitableParentForSnackBar() ?: getContentView())
    if (view is ViewGroup) {
        MultipleActionSnackBar.make(view, text, iconResID, iconColorResID, bottomOffset, durationMs, positiveActionText, positiveAction, negativeActionText, negativeAction).show()
    }
}

// Activity
fun Activity.startActivityWithoutBackStack(intent: Intent) {
    // Assigning flags replaces any flags the caller had already set on the intent; NEW_TASK
    // together with CLEAR_TASK clears the existing task before the activity starts.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    startActivity(intent)
}
fun Activity.startActivityClearTop(intent: Intent) {
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    startActivity(intent)
}

//Interaction/Clicks
fun Activity.blockUserInteraction() {
    // FLAG_NOT_TOUCHABLE makes the window ignore all touches until the flag is cleared again.
    window?.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE)
}
fun Activity.unBlockUserInteraction() {
    window?.clearFlags(FLAG_NOT_TOUCHABLE)
}
fun Activity.disableRepeatClicks() {
    disableRepeatClicks(1000)
}
fun Activity.disableRepeatClicks(ms: Long) {
    blockUserInteraction()
    // Every call posts its own unblock, so overlapping calls end at the earliest deadline: calls
    // at 0 ms and 500 ms, each with 1000 ms, unblock the window at 1000 ms.
    Handler(Looper.getMainLooper()).postDelayed({
        unBlockUserInteraction()
    }, ms)
}

//Keyboard
fun Activity.setKeyboardListener(listener: ((visible: Boolean) -> Unit)?) {
    // Every call adds another layout listener to the content view, and none of them is ever
    // removed.
    getContentView()?.apply {
        viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // A value of 0 marks that no height has been recorded yet, so the first layout pass
            // only stores the height.
            private var prevHeight = 0
            private var isKeyboardVisible = false

            private fun setKeyboardVisible(value: Boolean) {
                isKeyboardVisible = value
                (this@setKeyboardListener as? BaseActivity<*>)?.isKeyboardVisible = value
            }

            override fun onGlobalLayout() {
                val height = this@apply.height
                // Keyboard state is inferred from changes in content height: going from 1920 to
                // 1100 reads as shown, and going back to 1920 reads as hidden.
                if (prevHeight != 0) {
                    if (prevHeight < height) {
                        if (isKeyboardVisible) {
                            setKeyboardVisible(false)
                            // Hiding is reported only after a shown state, so growth without a
                            // keyboard stays silent.
                            listener?.invoke(false)
                        }
                    } else if (prevHeight > height) {
                        val inputMethodManager: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        // A shrink counts as the keyboard only while the input method is accepting
                        // text, which screens out other causes of a height change.
                        if (inputMethodManager?.isAcceptingText == true) setKeyboardVisible(true)
                        // The listener is called again on each further shrink while the keyboard
                        // is visible, not only on the first.
                        if (isKeyboardVisible) listener?.invoke(true)
                    }
                }
                prevHeight = height
            }
        })
    }
}

//Screen
fun Activity.alwaysScreenOn() {
    // The flag keeps the screen on only while this window is visible.
    window.addFlags(FLAG_KEEP_SCREEN_ON)
}
fun Activity.alwaysScreenOff() {
    window.clearFlags(FLAG_KEEP_SCREEN_ON)
}


//Transitions
fun Activity.startActivityWithAnimResID(intent: Intent, enterAnimResID: Int = R.anim.slide_to_left_in) {
    startActivity(intent)
    // The default slide-in is paired with the background_to_left exit animation, and any other
    // enter animation keeps the old screen still with stay.
    overridePendingTransition(enterAnimResID, if (enterAnimResID == R.anim.slide_to_left_in) R.anim.background_to_left else R.anim.stay)
}
fun Activity.startActivityForResultWithAnimResID(intent: Intent, requestCode: Int, enterAnimResID: Int = R.anim.slide_to_left_in) {
    startActivityForResult(intent, requestCode)
    overridePendingTransition(enterAnimResID, if (enterAnimResID == R.anim.slide_to_left_in) R.anim.background_to_left else R.anim.stay)
}
