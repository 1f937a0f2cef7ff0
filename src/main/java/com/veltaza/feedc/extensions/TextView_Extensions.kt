/*
 * Extension helpers for TextView styling and sizing. expand() grows a view to its full text height
 * with an animation. Other helpers colour link ranges, pick and scale one end badge, tint or
 * resize the compound drawables, and set precomputed text off the main thread.
 */
package com.veltaza.feedc.extensions

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View.MeasureSpec
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.PrecomputedTextCompat
import androidx.core.util.PatternsCompat
import androidx.core.widget.TextViewCompat

import com.veltaza.feedc.R

/**
 * Removes the line limit, measures the full height at the current width and animates the height up
 * to it. It returns the growth: for example, a height of 100 and a full height of 250 returns 150.
 */
fun TextView.expand(): Int {
    maxLines = Integer.MAX_VALUE
    // The width stays EXACTLY at the last measured width so the text wraps the same way, while
    // UNSPECIFIED height lets every line be counted.
    measure(
        MeasureSpec.makeMeasureSpec(this.measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(this.measuredHeight, MeasureSpec.UNSPECIFIED)
    )
    val finalHeight = this.measuredHeight
    val valueAnimator = ValueAnimator.ofInt(this.height, finalHeight)
    valueAnimator.setDuration(resources.getInteger(R.integer.expand_view_time).toLong())
    valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            // Each animation frame writes the layout height and requests a layout, so the view
            // grows frame by frame.
            this@expand.setHeightPX(valueAnimator.animatedValue as Int)
        }
    })
    valueAnimator.start()
    return finalHeight - this@expand.height
}

/**
 * For each web URL the pattern finds, sets a foreground colour span over the match's start..end. A
 * null colour falls back to R.color.primary.
 */
fun TextView.highlightStaticLinksWithoutSetText(@ColorRes tagColorResId: Int? = R.color.primary) {
    val urls = PatternsCompat.AUTOLINK_WEB_URL.matcher(text)
    while (urls.find()) {
        var tagColorResId: Int = tagColorResId ?: R.color.primary
        if (text is SpannableStringBuilder) {
            val spannableStringBuilder = text as SpannableStringBuilder
            spannableStringBuilder.removeRange(
                urls.start(),
                urls.end()
            )
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(this.resources.getColor(tagColorResId)),
                urls.start(),
                urls.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (text is SpannableString) {
            val spannableStringBuilder = text as SpannableString
            spannableStringBuilder.removeRange(
                urls.start(),
                urls.end()
            )
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(this.resources.getColor(tagColorResId)),
                urls.start(),
                urls.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}

fun TextView.verifyUser(isVerified: Int?, isPopular: Int?, isRss: Int?) {
    // Only the value 1 turns a flag on, and the order sets priority: RSS over verified over
    // popular. If no flag is on, the end drawable is cleared.
    val drawable = if (isRss == 1) {
        resources.getDrawableByID(R.drawable.ic_rss)
    } else if (isVerified == 1) {
        resources.getDrawableByID(R.drawable.ic_verified)
    } else if (isPopular == 1) {
        resources.getDrawableByID(R.drawable.ic_popular)
    } else {
        null
    }
    val bitmapDrawable = drawable as? BitmapDrawable
    val bitmap = bitmapDrawable?.bitmap
    // Only bitmap drawables are scaled to a 12dp square with 4dp padding; any other drawable, or
    // null, is set as it is.
    if (drawable != null && bitmap != null) {

        val desiredWidth = resources.dp2px(12f)
        val desiredHeight = resources.dp2px(12f)
        val scaledAccountVerificationDrawable = Bitmap.createScaledBitmap(
            bitmap,
            desiredWidth,
            desiredHeight,
            true
        )
        compoundDrawablePadding = resources.dp2px(4f)
        // Start, top and bottom are passed as null, so this replaces any drawables already in
        // those slots.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            BitmapDrawable(
                resources,
                scaledAccountVerificationDrawable
            ),
            null
        )
    } else {
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            drawable,
            null
        )
    }
}

/**
 * Maps each Boolean to 1 or 0, so the same priority rules apply.
 */
fun TextView.verifyUser(isVerified: Boolean, isPopular: Boolean, isRss: Boolean) {
    verifyUser(
        if (isVerified) 1 else 0,
        if (isPopular) 1 else 0,
        if (isRss) 1 else 0
    )
}


fun TextView.setDrawableTintColor(@ColorInt color: Int) {
    for (drawable in compoundDrawablesRelative) {
        // mutate() stops the colour filter from spreading to other drawables that share this
        // resource's state. SRC_ATOP recolours only the drawable's opaque pixels.
        drawable?.mutate()?.colorFilter = (PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
    }
}

fun TextView.setDrawableSize(widthDP: Float, heightDp: Float) {
    val drawables = arrayListOf<Drawable?>()

    // The relative array lists start, top, end and bottom in that order, so the list keeps each
    // drawable in its slot.
    compoundDrawablesRelative.forEach {
        if (it != null) {
            val bitmap = (it as? BitmapDrawable)?.bitmap
            if (bitmap != null) {
                val desiredWidth = resources.dp2px(widthDP)
                val desiredHeight = resources.dp2px(heightDp)
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    desiredWidth, desiredHeight, true
                )
                drawables.add(BitmapDrawable(resources, scaledBitmap))
            } else {
                drawables.add(it)
            }
        } else {
            drawables.add(it)
        }

    }
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        if (drawables.isNotEmpty()) drawables[0] else null,
        if (drawables.size > 1) drawables[1] else null,
        if (drawables.size > 2) drawables[2] else null,
        if (drawables.size > 3) drawables[3] else null
    )
}


/**
 * A resource ID of 0 leaves that slot without a drawable.
 */
fun TextView.setDrawablesByResID(
    start: Int = 0,
    top: Int = 0,
    end: Int = 0,
    bottom: Int = 0
) = setCompoundDrawablesRelativeWithIntrinsicBounds(
    start,
    top,
    end,
    bottom
)


/**
 * Text metrics are read from the view now, and null text becomes an empty string.
 */
fun AppCompatTextView.setTextAsync(text: CharSequence?) {
    setTextFuture(
        PrecomputedTextCompat.getTextFuture(
            text ?: "",
            TextViewCompat.getTextMetricsParams(this),
            null
        )
    )
}
