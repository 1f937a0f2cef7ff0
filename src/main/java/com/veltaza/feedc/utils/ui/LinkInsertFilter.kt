/*
 * Input filter that spots when an inserted chunk, once trimmed, is exactly a web URL not yet in
 * detectedLinks, reports it to the listener and appends a space.
 */
package com.veltaza.feedc.utils.ui

import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText
import androidx.core.util.PatternsCompat
import com.veltaza.feedc.utils.mentions.MentionsEditText

class LinkInsertFilter(private val linkDetectedListener: MentionsEditText.OnTypedLinkDetectedListener?, private val detectedLinks: MutableList<String> = mutableListOf(), private val editText: EditText?) :
    InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence {
        var result = source
        val potentialText = source.trim().toString()
        val mentionsEditText = editText as? MentionsEditText
        // A MentionsEditText with link tracking switched off lets all input through untouched.
        if(mentionsEditText?.ignoreLinksTracking == true) {
            return result
        }
        if (PatternsCompat.AUTOLINK_WEB_URL.matcher(potentialText).matches() && !detectedLinks.contains(potentialText)) {
            linkDetectedListener?.onTypedLinkDetected(potentialText)
            // The replacement is the trimmed URL plus one space, so whitespace around the inserted
            // text is dropped.
            result = "$potentialText "
        }
        return result
    }


}
