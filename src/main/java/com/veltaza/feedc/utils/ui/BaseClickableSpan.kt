/*
 * A clickable text span that hands its own stored string to an optional listener on tap and draws
 * without underline.
 */
package com.veltaza.feedc.utils.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

open class BaseClickableSpan(private val text: String, private val clickListener: ((String) -> Unit)?) :
    ClickableSpan() {
    override fun onClick(widget: View) {
        clickListener?.invoke(text)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
