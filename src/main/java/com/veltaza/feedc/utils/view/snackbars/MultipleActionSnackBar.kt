/*
 * Creates a two-button question bar in make. make inflates view_snackbar_multiple_action without
 * attaching it, wraps it in the bar with a fade callback on the same content, fills in the icon
 * and the text, and sets up both buttons in one loop. A button whose text is null or empty is
 * hidden, so passing only a positive text gives a bar with a single button. The caller still has
 * to show the returned bar.
 */
package com.veltaza.feedc.utils.view.snackbars

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseSnackBar
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible

/**
 * Snack bar that asks something: an icon, a text and two buttons. Either button runs its action
 * and closes the bar; a button without text is hidden.
 */
class MultipleActionSnackBar private constructor(parent: ViewGroup, content: ViewGroup) :
    BaseSnackBar(parent, content, FadeContentViewCallback(content)) {

    companion object {
        fun make(
            parent: ViewGroup,
            text: CharSequence,
            iconResID: Int,
            iconColorResID: Int,
            bottomOffset: Int,
            durationMs: Int,
            positiveActionText: CharSequence?,
            positiveAction: (() -> Unit)?,
            negativeActionText: CharSequence?,
            negativeAction: (() -> Unit)?
        ): MultipleActionSnackBar {
            val content = LayoutInflater.from(parent.context).inflate(R.layout.view_snackbar_multiple_action, parent, false) as ViewGroup
            val snackBar = MultipleActionSnackBar(parent, content)
            content.findViewById<ImageView>(R.id.snackbar_icon)?.showSnackBarIcon(iconResID, iconColorResID)
            content.findViewById<TextView>(R.id.snackbar_title)?.text = text
            // Pairs each button id with its text and its action so both buttons go through the
            // same code. The order of the two does not matter, since each triple touches only its
            // own view.
            listOf(
                Triple(R.id.snackbar_positive, positiveActionText, positiveAction),
                Triple(R.id.snackbar_negative, negativeActionText, negativeAction)
            ).forEach { (buttonID, buttonText, buttonAction) ->
                content.findViewById<TextView>(buttonID)?.let {
                    if (buttonText.isNullOrEmpty()) it.gone() else {
                        it.visible()
                        it.text = buttonText
                        // The action runs before dismiss, so a button whose action is null still
                        // closes the bar.
                        it.setOnClickListener {
                            buttonAction?.invoke()
                            snackBar.dismiss()
                        }
                    }
                }
            }
            // Adds bottomOffset on top of the existing bottom padding: 16 px of padding and an
            // offset of 48 end at 64.
            snackBar.view.setPadding(snackBar.view.paddingLeft, snackBar.view.paddingTop, snackBar.view.paddingRight, snackBar.view.paddingBottom + bottomOffset)
            snackBar.setDuration(durationMs)
            return snackBar
        }
    }
}
