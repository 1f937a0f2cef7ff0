/*
 * Resource and display helpers: color with alpha, orientation checks, system bar heights looked up
 * by framework dimen name, app dimensions and timings, screen size, and dp/px/sp conversion. Each
 * @JvmName function mirrors a property so Java and Kotlin callers get the same value. The
 * screen-size properties read the default display through App.appContext, not through a passed
 * Resources.
 */
package com.veltaza.feedc.extensions

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.application.App

/**
 * Keeps the RGB of the color resource and replaces its alpha with opacity, which Color.argb
 * expects in 0–255; e.g. opacity 128 on opaque red gives 0x80FF0000.
 */
fun Resources.getColorWithAlpha(colorResId: Int, opacity: Int): Int {
    val baseColor = getColor(colorResId)
    val red = Color.red(baseColor)
    val green = Color.green(baseColor)
    val blue = Color.blue(baseColor)
    return Color.argb(opacity, red, green, blue)
}

val Resources.isPortrait
    get() = configuration.orientation == Configuration.ORIENTATION_PORTRAIT

val Resources.isLandscape
    get() = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

@JvmName("isPortraitNow") fun Resources.isPortrait() = isPortrait

@JvmName("isLandscapeNow") fun Resources.isLandscape() = isLandscape

fun Resources.getNavigationBarHeight(): Int {
    // getIdentifier returns 0 when the framework has no such dimension, so the height then falls
    // back to 0.
    val resourceId = getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        this.getDimensionPixelSize(resourceId)
    } else 0
}

fun Resources.getStatusBarHeight(): Int {
    val resourceId = getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        this.getDimensionPixelSize(resourceId)
    } else 0
}

fun Resources.getAnimationDuration() = this.getInteger(R.integer.animation_time)

fun Resources.getTransitionDuration() = this.getInteger(R.integer.transition_time)

/**
 * Widened to Long, while transitionDuration stays Int.
 */
val Resources.animationDuration: Long
    @JvmName("animationDurationMs") get() = getAnimationDuration().toLong()

val Resources.transitionDuration: Int
    @JvmName("transitionDurationMs") get() = getTransitionDuration()

fun Resources.getKeyboardFadeDuration() = this.getInteger(R.integer.keyboard_fade_time)

/**
 * Application's navigation bar height
 */
fun Resources.getHeaderBarHeight() = this.getDimensionPixelSize(R.dimen.navBarHeight)

/**
 * Application's tab bar height
 */
fun Resources.getTabBarHeight() = this.getDimensionPixelSize(R.dimen.bottom_navigation_height)

/**
 * Application's small divider line height
 */
fun Resources.getDividerHeight() = this.getDimensionPixelSize(R.dimen.divider)

/**
 * Application's bold divider line height
 */
fun Resources.getDividerBoldHeight() = this.getDimensionPixelSize(R.dimen.divider_bold)

val screenHeight: Int
    get() {
        // A new DisplayMetrics is filled on every read, so the value follows the current display
        // size, for example after rotation.
        val metrics = DisplayMetrics()
        (App.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            metrics
        )
        return metrics.heightPixels
    }

val screenWidth: Int
    get() {
        val metrics = DisplayMetrics()
        (App.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            metrics
        )
        return metrics.widthPixels
    }

val screenWidthDP: Float
    get() {
        val metrics = DisplayMetrics()
        (App.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            metrics
        )
        // Pixels divided by density; e.g. 1080 px at density 2.75 gives about 392.7 dp.
        return (metrics.widthPixels / metrics.density)
    }

val screenHeightDP: Float
    get() {
        val metrics = DisplayMetrics()
        (App.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            metrics
        )
        return (metrics.heightPixels / metrics.density)
    }

@JvmName("screenHeightPx") fun getScreenHeight() = screenHeight

@JvmName("screenWidthPx") fun getScreenWidth() = screenWidth

@JvmName("screenWidthInDP") fun getScreenWidthDP() = screenWidthDP

/**
 * Converts a dp value to a px value
 * @param dp: the dp value wanted to be converted
 */
fun Resources.dp2px(dp: Float) = (dp * displayMetrics.density).toInt()

/**
 * Delegates to Resources.dp2px, which truncates rather than rounds; e.g. 1.5 dp at density 2.75 is
 * 4.125 and returns 4.
 */
@JvmName("dp2pxOf") fun dp2px(resources: Resources, dp: Float) = resources.dp2px(dp)

/**
 * Converts a px value to a dp value
 * @param px: the pixel value wanted to be converted
 */
fun Resources.px2dp(px: Int): Float{
    // densityDpi / 160 gives the scale factor; e.g. 480 dpi gives 3, so 300 px becomes 100 dp.
    return px / (displayMetrics.densityDpi.toFloat() / 160)
}

fun Resources.spToPx(sp:Float):Int{
    // Uses the scaled density, so the user's font-size setting changes the result, and the float
    // is truncated.
    return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP,sp, displayMetrics).toInt()
}

/**
 *  Get relevant drawable by resource ID
 */
fun Resources.getDrawableByID(resID: Int): Drawable? {
    return ResourcesCompat.getDrawable(this, resID, null)
}
