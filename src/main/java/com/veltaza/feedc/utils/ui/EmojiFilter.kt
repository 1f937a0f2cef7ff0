/*
 * Input filter that strips '#', '@', line breaks, surrogate halves and other-symbol characters
 * from typed or pasted text, keeping the rest in order.
 */
package com.veltaza.feedc.utils.ui

import android.text.InputFilter
import android.text.Spanned

class EmojiFilter : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        var changed = false
        val result = StringBuilder()
        for (index in start until end) {
            val type = Character.getType(source[index])
            val char = source[index]
            // Drops every rejected character, including both halves of a surrogate pair;
            // the other characters stay in order.
            if (char == '#' || char == '@' || char == '\n' || type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                changed = true
            } else {
                result.append(char)
            }
        }
        // Null tells the framework to accept the input unchanged; only an edited string replaces
        // it, e.g. "a#b" becomes "ab".
        return if (changed) result.toString() else null
    }
}
