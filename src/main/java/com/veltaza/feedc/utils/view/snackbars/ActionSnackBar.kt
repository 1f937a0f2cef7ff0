/*
 * Creates an ActionSnackBar only through make. make inflates view_snackbar_action without
 * attaching it, wraps it in the bar with a fade callback on the same content view, fills in the
 * icon, the texts and the button, then adds the offset and sets the duration. The bar and
 * FadeContentViewCallback share that one content view, so the fade runs on exactly the children
 * that were filled in. The caller still has to show the returned bar.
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
 * Snack bar with an icon, a text, an optional subtitle and an optional action button. The action
 * runs when the button is tapped, and the bar then closes.
 */
class ActionSnackBar private constructor(parent: ViewGroup, content: ViewGroup) :
    BaseSnackBar(parent, content, FadeContentViewCallback(content)) {

    companion object {
        /**
         * durationMs takes the BaseTransientBottomBar lengths too (LENGTH_INDEFINITE, ...);
         * bottomOffset lifts the bar by that many pixels.
         */
        fun make(
            parent: ViewGroup,
            text: CharSequence,
            subtitle: CharSequence?,
            actionText: CharSequence?,
            iconResID: Int,
            iconColorResID: Int,
            bottomOffset: Int,
            durationMs: Int,
            action: (() -> Unit)?
        ): ActionSnackBar {
            // attachToRoot is false so the bar decides where the content goes; the parent only
            // lends its context and layout params.
            val content = LayoutInflater.from(parent.context).inflate(R.layout.view_snackbar_action, parent, false) as ViewGroup
            val snackBar = ActionSnackBar(parent, content)
            content.findViewById<ImageView>(R.id.snackbar_icon)?.showSnackBarIcon(iconResID, iconColorResID)
            content.findViewById<TextView>(R.id.snackbar_title)?.text = text
            content.findViewById<TextView>(R.id.snackbar_subtitle)?.let {
                if (subtitle.isNullOrEmpty()) it.gone() else {
                    it.visible()
                    it.text = subtitle
                }
            }
            content.findViewById<TextView>(R.id.snackbar_action)?.let {
                if (actionText.isNullOrEmpty()) it.gone() else {
                    it.visible()
                    it.text = actionText
                    // The action runs first and the bar is dismissed after it, so even a null
                    // action still closes the bar.
                    it.setOnClickListener {
                        action?.invoke()
                        snackBar.dismiss()
                    }
                }
            }
            // Adds the offset to the bar's current bottom padding instead of replacing it: 16 px
            // of padding and an offset of 48 give 64, and an offset of 0 leaves the bar where it
            // was.
            snackBar.view.setPadding(snackBar.view.paddingLeft, snackBar.view.paddingTop, snackBar.view.paddingRight, snackBar.view.paddingBottom + bottomOffset)
            snackBar.setDuration(durationMs)
            return snackBar
        }
    }
}
