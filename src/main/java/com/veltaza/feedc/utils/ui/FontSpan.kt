/*
 * A span that applies a given typeface both when text is measured and when it is drawn; a null
 * font leaves the paint's typeface unchanged.
 */
package com.veltaza.feedc.utils.ui

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

open class FontSpan(private val font: Typeface?) : MetricAffectingSpan() {

    override fun updateMeasureState(textPaint: TextPaint) {
        updateTypeface(textPaint)
    }

    override fun updateDrawState(textPaint: TextPaint) {
        updateTypeface(textPaint)
    }

    private fun updateTypeface(textPaint: TextPaint) {
        font?.let { textPaint.typeface = it }
    }
}
