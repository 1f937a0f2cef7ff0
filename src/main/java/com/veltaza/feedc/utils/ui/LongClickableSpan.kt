/*
 * Clickable span that also offers onLongClick, which passes the same stored text to the long-click
 * function.
 */
package com.veltaza.feedc.utils.ui

import android.view.View

class LongClickableSpan(private val text: String, private val longClickFunc: (String) -> Unit, private val clickFunc: ((String) -> Unit)?) :
    BaseClickableSpan(text, clickFunc) {
    fun onLongClick(view: View) {
        longClickFunc.invoke(text)
    }
}
