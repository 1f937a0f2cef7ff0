/*
 * Applies styling spans to one range of a Spannable in a single call: a rounded-background marker,
 * text color, font, long-press and click handlers, and underline. Each span is added only when its
 * argument is set. All spans cover start to end with exclusive-exclusive flags, so text inserted
 * at either edge stays unstyled.
 */
package com.veltaza.feedc.extensions

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Annotation
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import com.veltaza.feedc.R
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.ui.BaseClickableSpan
import com.veltaza.feedc.utils.ui.FontSpan
import com.veltaza.feedc.utils.ui.LongClickableSpan

/**
 * Colors a specific character sequence to a specific colour, represented by [colorId]
 * @param colorId: color resource id which will be shown
 * @param start: start index for the character sequence
 * @param end: end index for character sequence
 */
fun Spannable.setSpannable(
    context: Context,
    @ColorRes colorId: Int? = null,
    @FontRes fontID: Int? = R.font.helvetica_neue,
    typefaceStyle: Int = Typeface.NORMAL,
    start: Int = 0,
    end: Int = length,
    clickID: String? = null,
    clickListener: ((String) -> Unit)? = null,
    longPressListener: ((String) -> Unit)? = null,
    @ColorRes backgroundColorId: Int? = null,
    isUnderlined: Boolean = false
) {
    val resources = context.resources
    // Only an Annotation with an empty key and the value rounded is set here, and
    // backgroundColorId is checked only for null.
    if (backgroundColorId != null) {
        setSpan(
            Annotation("", "rounded"),
            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    if (colorId != null) {
        setSpan(
            ForegroundColorSpan(resources.getColor(colorId)),
            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    // fontID defaults to helvetica_neue, so a font span is added unless null is passed.
    if (fontID != null) {
        val typeface = SystemUtils.getFontWithStyle(fontID, typefaceStyle)
        // TypefaceSpan with a Typeface argument exists only from API 28, so older versions, or a
        // null typeface, get a FontSpan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && typeface != null) {
            setSpan(
                TypefaceSpan(typeface),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            setSpan(
                FontSpan(typeface),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    // Without a clickID, the listeners receive the whole text of this Spannable, not just the
    // styled range. When both listeners are given, a long-clickable span and a click span both
    // cover the range.
    if (longPressListener != null) {
        setSpan(
            LongClickableSpan(clickID ?: this.toString(), longPressListener, clickListener),
            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    if (clickListener != null) {
        setSpan(
            BaseClickableSpan(clickID ?: this.toString(), clickListener),
            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    if (isUnderlined) {
        setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
