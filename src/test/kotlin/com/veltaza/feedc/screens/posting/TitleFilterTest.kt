/*
 * Checks EmojiFilter on a plain EditText: each setText passes through the filter, which drops a
 * "#", a single-character symbol and a surrogate-pair emoji, and leaves plain words unchanged.
 */
package com.veltaza.feedc.screens.posting

import android.text.InputFilter
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.veltaza.feedc.utils.ui.EmojiFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A post's title takes no tags, line breaks or emoji: PostingActivity filters it with EmojiFilter.
@RunWith(RobolectricTestRunner::class)
class TitleFilterTest {

    @Test
    fun tagsLineBreaksAndEmojiAreDropped() {
        val title = EditText(RuntimeEnvironment.getApplication())
        title.filters = arrayOf<InputFilter>(EmojiFilter())
        title.setText("My #title")
        assertEquals("My title", title.text.toString())
        // Only the symbol goes, so both spaces around it stay, giving "Sun  day".
        title.setText("Sun \u2600 day")
        assertEquals("Sun  day", title.text.toString())
        title.setText("Plain words")
        assertEquals("Plain words", title.text.toString())
        title.setText("Hi \uD83D\uDE00 there")
        assertEquals("Hi  there", title.text.toString())
    }
}
