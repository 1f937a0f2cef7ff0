/*
 * Robolectric tests of MentionsEditText using a WordTokenizer that treats "@" as its explicit
 * character. Typing produces query tokens for the receiver, an inserted mention replaces its query
 * in the visible text, and mentionsText converts through
 * PostingRepository.replaceMentionsTextToHtml into an HTML link. Each test builds a fresh field
 * with field(), which records every query token it receives in the given list.
 */
package com.veltaza.feedc.utils.mentions

import android.app.Activity
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizer
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizerConfig
import com.veltaza.feedc.utils.mentions.tokenization.interfaces.QueryTokenReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The mention text the chat, comment and post fields send.
@RunWith(RobolectricTestRunner::class)
class MentionsEditTextTest {

    private fun field(queries: MutableList<QueryToken>): MentionsEditText {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return MentionsEditText(activity).apply {
            // Because "@" is the explicit character, "@an" below reaches the receiver as an
            // explicit token whose keywords leave out the "@".
            setTokenizer(WordTokenizer(WordTokenizerConfig.Builder().setThreshold(0).setMaxNumKeywords(0).setExplicitChars("@").build()))
            setQueryTokenReceiver(object : QueryTokenReceiver {
                override fun onQueryReceived(queryToken: QueryToken): List<String> {
                    queries.add(queryToken)
                    // Returning no suggestions keeps these tests on the query tokens alone.
                    return emptyList()
                }
            })
        }
    }

    @Test
    fun aChosenMentionReplacesTheQueryAndIsSentAsALink() {
        val queries = mutableListOf<QueryToken>()
        val field = field(queries)
        field.append("hi @an")

        val query = queries.last()
        assertEquals("an", query.keywords)
        assertTrue(query.isExplicit)

        field.insertMention(Mention().apply { type = "user"; id = "5"; title = "Ann" })
        // The three characters "@an" give way to "Ann" plus a trailing space, so "hi @an" becomes
        // the seven characters "hi Ann ".
        assertEquals("hi Ann ", field.text.toString())
        // The anchor's href joins type and id with an underscore, so "user" and "5" give "user_5".
        assertEquals("hi <a href=\"user_5\">Ann</a> ", PostingRepository.replaceMentionsTextToHtml(field.mentionsText))
    }

    @Test
    fun deletingIntoAMentionDeletesAllOfIt() {
        val field = field(mutableListOf())
        field.append("hi @an")
        field.insertMention(Mention().apply { type = "user"; id = "5"; title = "Ann" })

        // A backspace on the last letter of "Ann".
        field.mentionsText.delete(5, 6)

        // In "hi Ann ", "Ann" sits at 3..5, so removing index 5 takes out all three letters. That
        // leaves the space before the mention and the trailing space, and the mention span goes
        // too.
        assertEquals("hi  ", field.text.toString())
        assertTrue(field.mentionsText.mentionSpans.isEmpty())
    }

    @Test
    fun aHashtagWordIsAnImplicitQuery() {
        val queries = mutableListOf<QueryToken>()
        field(queries).append("see #ne")

        // Without "@", the word is still a query, but its tokenString keeps the "#" and it is not
        // explicit.
        assertEquals("#ne", queries.last().tokenString)
        assertEquals(false, queries.last().isExplicit)
    }
}
