/*
 * Builds a post in PostingActivity the way a user would, through the posting widget, then checks
 * the exact html getPostHtmlText produces and that HTMLUtils.getParagraphsFromPost reads it back
 * into the same paragraphs. A second test covers a hashtag that directly follows a comma.
 */
package com.veltaza.feedc.screens.posting

import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.Paragraph
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.view.AdvancedPostingWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The post html PostingActivity publishes: AdvancedPostingWidget writes it, and
// HTMLUtils must read the same paragraphs back.
@RunWith(RobolectricTestRunner::class)
class PostingHtmlTest {

    @Test
    fun aHeadingATextWithAMentionAndAHashtagAPhotoAndAPollMakeTheHtmlThatIsReadBack() {
        TestApp.reset()
        val activity = TestApp.launch(Intent(TestApp.app, PostingActivity::class.java)
            .putExtra(PostingActivity.POSTING_TYPE_EXTRA, PostingType.POST)) as PostingActivity
        val widget = activity.findViewById<AdvancedPostingWidget>(R.id.posting_widget)!!

        activity.findViewById<EditText>(R.id.posting_title)!!.setText("Trip")
        widget.currentTextField!!.setText("Day one")
        // Turns the field holding "Day one" into the heading, the h2 block at the start of the
        // html; the body text then goes into a separate field, taken next as lastTextField.
        widget.handleTitle(0, 0)

        val text = widget.lastTextField!!
        text.requestFocus()
        // The partial "@an" is what insertMention replaces: the html shows a user_7 link with the
        // title Ann, then a space, and no trace of "@an".
        text.append("Met @an")
        widget.insertMention(Mention().apply { type = "user"; id = "7"; title = "Ann" })
        // Appended after the mention's space, this is written as a hashtag_travel link.
        text.append("#travel")

        val photo = PostLink().apply {
            attachmentId = "photo1"
            linkType = MediaType.PHOTO.value
            url = "http://127.0.0.1/photo1.jpg"
        }
        activity.addAttachment(photo)

        // The poll is created with focus in the last text field, and the html expects it after the
        // photo block.
        widget.lastTextField!!.requestFocus()
        val pollView = widget.createPoll()
        val options = pollView.findViewById<LinearLayout>(R.id.poll_creation_options)!!
        (options.getChildAt(0) as EditText).setText("Yes")
        (options.getChildAt(1) as EditText).setText("No")

        // The poll's attachmentId is made by the app, so the expected html takes it from the poll
        // itself.
        val polls = activity.getPostPolls()
        val html = activity.getPostHtmlText()
        assertEquals(
            "<div><h2>Day one</h2></div>" +
                "Met <a href=\"user_7\">Ann</a> <a href=\"hashtag_travel\">#travel</a>" +
                "<div><media attachmentId=\"photo1\"></media></div>" +
                "<div><poll attachmentId=\"${polls[0].attachmentId}\"></poll></div>",
            html
        )
        // The poll takes the post's title as its own.
        assertEquals("Trip", polls[0].title)
        assertEquals(listOf("Yes", "No"), polls[0].pollAnswers?.map { it.text })

        // The parser gets the html with the activity's media and polls, as a published post
        // carries them; paragraphs 2 and 3 must resolve to the photo and to the very poll.
        val paragraphs = HTMLUtils.getParagraphsFromPost(PostModel().apply {
            this.text = html
            links = activity.getPostMediaList()
            this.polls = polls
        })
        assertEquals(
            listOf(Paragraph.ParagraphType.TITLE, Paragraph.ParagraphType.TEXT, Paragraph.ParagraphType.MEDIA, Paragraph.ParagraphType.POLL),
            paragraphs.map { it.type }
        )
        assertEquals("Day one", paragraphs[0].text)
        assertEquals("photo1", paragraphs[2].media[0].attachmentId)
        assertEquals(polls[0], paragraphs[3].poll)
    }

    @Test
    fun aHashtagTypedRightAfterACommaBecomesAHashtagLink() {
        TestApp.reset()
        val activity = TestApp.launch(Intent(TestApp.app, PostingActivity::class.java)
            .putExtra(PostingActivity.POSTING_TYPE_EXTRA, PostingType.POST)) as PostingActivity
        // The comma stays plain text and only "#beach" becomes a link, as the expected html shows.
        activity.findViewById<AdvancedPostingWidget>(R.id.posting_widget)!!.currentTextField!!.setText("Sunny,#beach")
        assertEquals("Sunny,<a href=\"hashtag_beach\">#beach</a>", activity.getPostHtmlText())
    }
}
