package com.veltaza.feedc.extensions

import android.graphics.Color

/**
 * Creates a lighter shade of the color.
 *
 * @param percentage Percentage of the amount the color should be lightened (0..1).
 */
fun Int.lighter(percentage: Float): Int {
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)
    val a = Color.alpha(this)

    // The shift is a fixed amount added to every channel, not a share of each channel: 0.2 gives
    // 51, so red 100 becomes 151 and 230 clamps to 255. Alpha is kept.
    val p = 255 * percentage

    return Color.argb(a, Math.min(r + p, 255f).toInt(), Math.min(g + p, 255f).toInt(), Math.min(b + p, 255f).toInt())
}

/**
 * Creates a darker shade of the color.
 *
 * @param percentage Percentage of the amount the color should be darkened (0..1).
 */
fun Int.darker(percentage: Float): Int {
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)
    val a = Color.alpha(this)

    // The same fixed shift is subtracted: 0.2 gives 51, so 30 clamps to 0. Alpha is kept.
    val p = 255 * percentage

    return Color.argb(a, Math.max(r - p, 0f).toInt(), Math.max(g - p, 0f).toInt(), Math.max(b - p, 0f).toInt())
}
