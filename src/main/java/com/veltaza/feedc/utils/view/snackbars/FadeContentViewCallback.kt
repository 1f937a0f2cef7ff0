package com.veltaza.feedc.utils.view.snackbars

import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar

/**
 * Fades the snack bar's content in while the bar slides in, and out while it slides out. (BaseSnackBar
 * takes the callback type nested in BaseTransientBottomBar.)
 */
@Suppress("DEPRECATION")
internal class FadeContentViewCallback(private val content: View) : BaseTransientBottomBar.ContentViewCallback {

    override fun animateContentIn(delay: Int, duration: Int) {
        content.alpha = 0f
        content.animate().alpha(1f).setStartDelay(delay.toLong()).setDuration(duration.toLong()).start()
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        content.alpha = 1f
        content.animate().alpha(0f).setStartDelay(delay.toLong()).setDuration(duration.toLong()).start()
    }
}

/**
 * Shows the icon tinted with the colour resource (0 keeps its own colours); an icon of 0 hides it.
 */
internal fun android.widget.ImageView.showSnackBarIcon(iconResID: Int, iconColorResID: Int) {
    if (iconResID == 0) {
        visibility = View.GONE
        return
    }
    visibility = View.VISIBLE
    setImageResource(iconResID)
    if (iconColorResID != 0) setColorFilter(androidx.core.content.ContextCompat.getColor(context, iconColorResID))
}
