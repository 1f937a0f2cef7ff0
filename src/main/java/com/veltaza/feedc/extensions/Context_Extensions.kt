/*
 * Shows and hides the soft keyboard and shows short, centered custom-view toasts. Both toast
 * helpers inflate a layout without a parent, fill in its text and icon, and hand it to a Toast as
 * its view. The localized strings they use come from K.string.
 */
package com.veltaza.feedc.extensions

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K

/**
 * This only acts when the receiver is an Activity that has a focused view. From any other Context,
 * or when nothing has focus, the keyboard is neither hidden nor is any focus cleared.
 */
fun Context.hideSoftKeyboard(clearFocus: Boolean = true) {
    val inputMethod = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    var focusedView: View? = null

    (this as? Activity)?.currentFocus?.let { focusedView = it }

    if (inputMethod != null && focusedView != null) {
        inputMethod.hideSoftInputFromWindow(focusedView!!.windowToken, 0)
    }

    if (clearFocus && focusedView != null) {
        focusedView?.clearFocus()
    }
}

fun Context.showSoftKeyboard(editText: View? = null) {
    // Focus is requested before showSoftInput, so the keyboard is shown for the view that now has
    // focus. SHOW_IMPLICIT makes this an implicit request rather than a forced one.
    editText?.requestFocus()
    val inputMethod = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethod?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Both arguments are optional. A null text falls back to K.string.shareLinkCopied and a null image
 * falls back to R.drawable.ic_copy, so a call with no arguments shows the copy confirmation.
 */
fun Context.showCenterToast(text: CharSequence? = null, imageResID: Int? = null) {
    val layout: View? = LayoutInflater.from(this).inflate(R.layout.dialog_copied, null, false)
    layout?.findViewById<TextView>(R.id.copy_dialog_text)?.apply {
        this.text = text ?: K.string.shareLinkCopied()
    }
    layout?.findViewById<ImageView>(R.id.copied_icon)?.apply {
        this.setImageResource(imageResID ?: R.drawable.ic_copy)
    }
    with(Toast(this)) {
        setGravity(Gravity.CENTER, 0, 0)
        duration = Toast.LENGTH_SHORT
        view = layout
        show()
    }
}

/**
 * This is the same centered, short toast as showCenterToast, but it uses the rotate layout and
 * always shows K.string.rotatePhone.
 */
fun Context.showRotateView() {
    val layout: View? = LayoutInflater.from(this).inflate(R.layout.dialog_rotate, null, false)
    layout?.findViewById<TextView>(R.id.rotate_text)?.apply {
        this.text = K.string.rotatePhone()
    }

    with(Toast(this)) {
        setGravity(Gravity.CENTER, 0, 0)
        duration = Toast.LENGTH_SHORT
        view = layout
        show()
    }
}
