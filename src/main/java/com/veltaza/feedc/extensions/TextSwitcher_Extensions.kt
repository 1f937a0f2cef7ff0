/*
 * TextSwitcher helpers. setTextAnimatedUpOrInit installs the slide-up animations once, then swaps
 * the text only when it differs, reading the shown text through getCurrentText.
 */
package com.veltaza.feedc.extensions

import android.text.TextUtils
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView
import com.veltaza.feedc.R

fun TextSwitcher.setTextAnimatedUpOrInit(newText: CharSequence?) {
    if (inAnimation == null) {
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up_out)
    }
    val currentView = currentView

    if (currentView is TextView) {
        val currentText = getCurrentText()
        if (newText != currentText) {
            // An empty current text is replaced without animation, so the first value appears at
            // once and later changes slide up.
            if (TextUtils.isEmpty(currentText)) {
                setCurrentText(newText)
            } else {
                setText(newText)
            }
        }
    }
}

fun TextSwitcher.getCurrentText(): CharSequence {
    val currentView = currentView
    if (currentView is TextView) {
        return currentView.text
    }
    // Only TextView children are supported, and any other view type throws.
    throw IllegalStateException("Implement getCurrentText for ${currentView::class.java.simpleName}")
}
