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
        for (index in start until end) {
            val type = Character.getType(source[index])
            val char = source[index]
            // Removes every occurrence of the first rejected character found; later rejected
            // characters of other kinds stay in the result.
            if (char == '#' || char == '@' || char == '\n' || type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                return source.toString().replace(char.toString(), "")
            }
        }
        // Returning null keeps the source unchanged.
        return null
    }
}
