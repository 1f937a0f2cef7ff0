/*
 * Input filter that limits consecutive line breaks to maxEnters, both inside the inserted text and
 * where it meets line breaks already around the cursor in the attached EditText.
 */
package com.veltaza.feedc.utils.ui

import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText
import com.veltaza.feedc.extensions.removeFirstChar
import com.veltaza.feedc.extensions.removeLastChar

class EnterFilter(private val maxEnters: Int, private val editText: EditText?) : InputFilter {

    private var checkEntersArray: CharArray? = null
    private var replaceEntersArray: CharArray? = null

    /**
     * Lazily builds maxEnters + 1 newlines, the shortest run that is too long; with maxEnters 2 it
     * is three newlines.
     */
    private fun getCheckEntersArray(): CharArray? {
        if (checkEntersArray == null) {
            checkEntersArray = CharArray(maxEnters + 1)
            for (index in 0..maxEnters) {
                checkEntersArray!![index] = '\n'
            }
        }

        return checkEntersArray
    }

    private fun getReplaceEntersArray(): CharArray? {
        if (replaceEntersArray == null) {
            replaceEntersArray = CharArray(maxEnters)
            for (index in 0 until maxEnters) {
                replaceEntersArray!![index] = '\n'
            }
        }

        return replaceEntersArray
    }

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        var result = source
        // Collapse every run of more than maxEnters line breaks down to maxEnters
        while (maxEnters >= 0 && result.contains(getCheckEntersArray()?.let { String(it) } ?: "")) {
            // Each pass shortens every too-long run by one and trims the ends, so the loop repeats
            // until none remains, e.g. five newlines with maxEnters 2 become 4, then 3, then 2.
            result = result.toString().replace(getCheckEntersArray()?.let { String(it) } ?: "", getReplaceEntersArray()?.let { String(it) } ?: "").trim()
        }
        if (result.length > 1) {
            if (result.startsWith("\n") || result.endsWith("\n")) {
                result = result.trim()
            }
        }
        try {
            val currentText = editText?.text?.toString() ?: ""
            val enters = calculateEnters(currentText, dend)
            // When the newlines already touching the insertion point reach the limit, a trailing
            // and a leading newline are both dropped from the input.
            if(enters >= maxEnters) {
                result = result.removeSuffix("\n")
                result = result.removePrefix("\n")
            }
        } catch (err: Throwable) {

        }
        return result
    }

    /**
     * Counts newlines directly before index plus those directly after it; an out-of-range index
     * counts as zero, e.g. "a\n|\nb" at the bar gives 2.
     */
    fun calculateEnters(text:String, index:Int): Int {
        if(index < 0 || index > text.length) return 0
        var enters = 0
        var before = text.substring(0, index)
        while (before.lastOrNull() == '\n') {
            before = before.removeLastChar().toString()
            enters++
        }
        var after = text.substring(index)
        while (after.firstOrNull() == '\n') {
            after = after.removeFirstChar().toString()
            enters++
        }
        return enters
    }

}
