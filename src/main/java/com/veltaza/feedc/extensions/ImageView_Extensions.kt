/*
 * Tints an ImageView's drawable and chooses a badge icon from a user's flags.
 */
package com.veltaza.feedc.extensions

import android.graphics.PorterDuff
import android.widget.ImageView
import com.veltaza.feedc.R

fun ImageView.setImageColorResId(colorResId: Int) {
    // getColor turns the resource id into an ARGB int before the tint is applied.
    setImageColor(resources.getColor(colorResId))
}

fun ImageView.setImageColor(color: Int) {
    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * The priority is RSS, then verified, then popular, and each flag counts only when it equals 1.
 * With no flag set, the view is hidden via invisible().
 */
fun ImageView.verifyUser(isVerified: Int?, isPopular: Int?, isRSS: Int?) {
    this.visible()
    if (isRSS == 1) {
        setImageResource(R.drawable.ic_rss)
    } else if (isVerified == 1) {
        setImageResource(R.drawable.ic_verified)
    } else if (isPopular == 1) {
        setImageResource(R.drawable.ic_popular)
    } else {
        this.invisible()
    }
}
