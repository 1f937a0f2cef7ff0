/*
 * Splits post HTML into typed paragraphs, pulls tags out of it, and builds link previews, using
 * regex patterns compiled once in this singleton. getParagraphsFromPost walks the div blocks and
 * calls grabHTMLLinks to read attachment ids from media, link and poll tags and titles from h2
 * tags. It then resolves those ids against the post's attachment, link and poll lists, and
 * getRawPostText flattens the result back to plain text. convertFromHtmlToEditText and
 * getTagsFromHtmlText rely on the mentions extension to split text into social tags, then rebuild
 * editor content or tag lists. getLinkMetaTags fetches a page with Jsoup, and grabHTMLLinks keeps
 * its matchers in object fields shared by every call.
 */
package com.veltaza.feedc.network.parser

import android.content.Context
import android.text.TextUtils
import androidx.core.util.PatternsCompat
import com.veltaza.feedc.extensions.highlightStaticLinksWithoutSetText
import com.veltaza.feedc.extensions.mentions
import com.veltaza.feedc.extensions.toRawTextWithMentions
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.Paragraph
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostMention
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.MentionType
import com.veltaza.feedc.models.enums.SocialTagType
import com.veltaza.feedc.utils.mentions.MentionsEditText
import java.net.URL
import java.util.Vector
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.jsoup.Jsoup

object HTMLUtils {

    /**
     * Group 1 is the anchor's attribute text and group 2 its inner text; the lazy match ends at
     * the first closing tag.
     */
    private val HTML_MENTION_TAG_PATTERN = "(?i)<a([^>]+)>(.+?)</a>"
    /**
     * These three tags must have an empty body, and group 1 holds their attributes, which are
     * searched for an attachment id.
     */
    private val HTML_MEDIA_TAG_PATTERN = "(?i)<media([^>]+)></media>"
    private val HTML_LINK_TAG_PATTERN = "(?i)<link([^>]+)></link>"
    private val HTML_POLL_TAG_PATTERN = "(?i)<poll([^>]+)></poll>"

    /**
     * Group 1 is the inner content and may span line breaks. Because the match is lazy,
     * "<div>a</div><div>b</div>" gives two matches, "a" and "b", and a nested div ends at the
     * first closing tag.
     */
    private val HTML_DIV_TAG_PATTERN = "(?i)<div>((.|(\\r\\n|\\r|\\n))+?)</div>"
    private val HTML_H2_TAG_PATTERN = "(?i)<h2>((.|(\\r\\n|\\r|\\n))+?)</h2>"

    /**
     * Group 1 keeps any surrounding quotes, so href="u1" captures "\"u1\""; the HtmlLink.link
     * setter strips them to "u1".
     */
    private val HTML_MENTION_URL_PATTERN = "\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))"
    /**
     * Same shape as the href pattern, so quoted ids are also captured with their quotes and
     * stripped later.
     */
    private val HTML_ATTACHMENT_ID_PATTERN = "\\s*(?i)attachmentId\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))"

    private val patternMentionTag: Pattern = Pattern.compile(HTML_MENTION_TAG_PATTERN)
    private val patternMediaTag: Pattern = Pattern.compile(HTML_MEDIA_TAG_PATTERN)
    private val patternLinkTag: Pattern = Pattern.compile(HTML_LINK_TAG_PATTERN)
    private val patternPollTag: Pattern = Pattern.compile(HTML_POLL_TAG_PATTERN)
    private val patternDivTag: Pattern = Pattern.compile(HTML_DIV_TAG_PATTERN)
    private val patternH2Tag: Pattern = Pattern.compile(HTML_H2_TAG_PATTERN)

    private val patternMentionUrl: Pattern = Pattern.compile(HTML_MENTION_URL_PATTERN)
    private val patternMediaAttachmentID: Pattern = Pattern.compile(HTML_ATTACHMENT_ID_PATTERN)

    /**
     * Both matchers are reassigned on every grabHTMLLinks call, so they hold only the state of the
     * most recent call.
     */
    private var matcherTag: Matcher? = null
    private var matcherLink: Matcher? = null

    /**
     * One match result: attribute-based tags fill only link, h2 and div fill only linkText, and
     * anchors fill both.
     */
    class HtmlLink {
        var linkText: String? = null

        var link: String? = null
            set(value) {
                // The value is force-unwrapped, so assigning null throws a NullPointerException.
                field = replaceInvalidChar(value!!)
            }

        override fun toString(): String {
            val stringBuffer = StringBuffer("Link : ")
            stringBuffer.append(link)
                    .append(" Link Text : ")
                    .append(linkText)
            return stringBuffer.toString()
        }

        // Strips the quotes left around captured attribute values
        private fun replaceInvalidChar(link: String): String {
            return link.replace("'".toRegex(), "").replace("\"".toRegex(), "")
        }
    }

    /**
     * The branch is chosen by reference identity (===), so only this object's own pattern
     * instances select the div/h2 or attribute branches. Any other pattern falls to the anchor
     * branch, which reads two groups.
     */
    fun grabHTMLLinks(
        html: String,
        patternTag: Pattern = patternMentionTag,
        patternLink: Pattern = patternMentionUrl
    ): Vector<HtmlLink> {
        val result = Vector<HtmlLink>()

        matcherTag = patternTag.matcher(html)

        while (matcherTag!!.find()) {
            // Only the inner text is kept; patternLink is not used here.
            if (patternTag === patternDivTag || patternTag === patternH2Tag) {
                val location = HtmlLink()
                location.linkText = matcherTag!!.group(1)
                result.add(location)
            } else if (patternTag === patternMediaTag || patternTag === patternLinkTag || patternTag === patternPollTag) {
                val group = matcherTag!!.group(1)
                matcherLink = patternLink.matcher(group!!)
                while (matcherLink!!.find()) {
                    val location = HtmlLink()
                    val link = matcherLink!!.group(1)
                    location.link = link
                    result.add(location)
                }
            } else {
                // Every href found in one anchor produces an entry, and all of them share the
                // anchor's text.
                val urlMatch = matcherTag!!.group(1)
                val textMatch = matcherTag!!.group(2)

                matcherLink = patternLink.matcher(urlMatch!!)
                while (matcherLink!!.find()) {
                    val location = HtmlLink()
                    val link = matcherLink!!.group(1)
                    location.link = link
                    location.linkText = textMatch
                    result.add(location)
                }
            }
        }

        return result
    }

    /**
     * Clears the editor's mention list, then walks the social tags in order, appending the plain
     * text between tags and then a mention object for each tag. Tags are expected to be sorted by
     * start and not to overlap; otherwise subSequence(currentPosition, start) gets a start before
     * its end.
     */
    fun convertFromHtmlToEditText(context: Context, text: CharSequence?, mentionsEditText: MentionsEditText?) {
        mentionsEditText?.mentionsText?.clear()
        var currentPosition = 0
        val res = context.resources
        // Null text gives no tags, so only the tail step runs, and with length 0 it appends
        // nothing.
        val mentions = text?.mentions ?: mutableListOf()
        for (socialTag in mentions) {
            val start = socialTag.start
            // For "hi @bob there" with a tag at 3..7, this appends "hi ", then the mention, moves
            // to 7, and the tail step adds " there".
            mentionsEditText?.append(text?.subSequence(currentPosition, start)?.toString())
            currentPosition = socialTag.end
            // Tag types not handled below append nothing, yet currentPosition has already moved
            // past them, so their text is dropped.
            when (socialTag.type) {
                SocialTagType.USER, SocialTagType.PLACE -> {
                    mentionsEditText?.let { editText ->
                        val userMention = Mention()
                        userMention.type = socialTag.type?.name?.toLowerCase()
                        userMention.title = socialTag.word?.toString()
                        userMention.id = socialTag.link
                        editText.appendMentionToEnd(userMention, false)
                    }
                }
                SocialTagType.HASHTAG -> {
                    mentionsEditText?.let { editText ->
                        val hashtagMention = HashtagMention()
                        hashtagMention.type = socialTag.type?.name?.toLowerCase()
                        hashtagMention.text = socialTag.word?.toString()
                        hashtagMention.id = socialTag.link
                        editText.appendMentionToEnd(hashtagMention, false)
                    }
                }
                SocialTagType.LINK -> {
                    // Links stay as raw text so that highlightStaticLinksWithoutSetText can style
                    // them afterwards.
                    mentionsEditText?.append(text?.subSequence(socialTag.start, socialTag.end)?.toString())
                }
                else -> {
                }
            }
        }

        // Appends whatever follows the last tag.
        if (currentPosition < (text?.length ?: 0)) {
            mentionsEditText?.append(text?.subSequence(currentPosition, text.length).toString())
        }

        mentionsEditText?.highlightStaticLinksWithoutSetText()
        // Moves the caret to the end of the rebuilt text.
        mentionsEditText?.setSelection(mentionsEditText?.text?.length ?: 0)
    }

    /**
     * Each title or text paragraph is prefixed with a newline, and the final trim removes the
     * leading one. Title "A" then text "b" gives "\nA\nb", which becomes "A\nb". Media and poll
     * paragraphs are left out.
     */
    fun getRawPostText(post: PostModel?): String {
        val sb = StringBuilder()

        getParagraphsFromPost(post)
            .filter {
                it.type == Paragraph.ParagraphType.TITLE ||
                        it.type == Paragraph.ParagraphType.TEXT
            }
            .forEach {
                sb.append("\n")
                val rawText = it.text?.toRawTextWithMentions()
                sb.append(rawText)
            }

        return sb.toString().trim()
    }

    /**
     * Text outside divs becomes TEXT paragraphs. Inside each div, media tags are tried first, then
     * h2 titles, then link tags, then poll tags. A div with resolved media yields only a MEDIA
     * paragraph, and resolved links skip the poll check.
     */
    fun getParagraphsFromPost(post: PostModel?): MutableList<Paragraph> {
        val paragraphsList = mutableListOf<Paragraph>()

        // A null post or null text gives an empty string, so no divs match and an empty list is
        // returned.
        val htmlText = post?.text ?: ""

        val matcherDiv: Matcher = patternDivTag.matcher(htmlText)

        var lastStart = 0

        while (matcherDiv.find()) {
            val divStart = matcherDiv.start()
            // This is the text between the previous div's end and this div's start, or the start
            // of the post for the first div.
            val plainText = htmlText.substring(lastStart, divStart)

            val trimmedPlainText = plainText.trim()

            if (trimmedPlainText.isNotEmpty()) {
                val paragraph = Paragraph().apply {
                    type = Paragraph.ParagraphType.TEXT
                    text = trimmedPlainText
                }
                paragraphsList.add(paragraph)
            }

            // Set before any continue, so a div skipped below is still counted as consumed and its
            // HTML never leaks into a TEXT paragraph.
            lastStart = matcherDiv.end()

            val divInnerHtml = matcherDiv.group(1) ?: continue

            if (divInnerHtml.isEmpty() || TextUtils.isEmpty(divInnerHtml)) {
                continue
            }

            val mediaTags = grabHTMLLinks(divInnerHtml, patternMediaTag, patternMediaAttachmentID)

            if (mediaTags.isNotEmpty()) {

                val mediaAttachments = mutableListOf<PostLink>()

                mediaTags.forEach { attachmentId ->
                    val attachmentIdValue = attachmentId.link
                    // An id resolves only when an attachment has the same id and is either a video
                    // or has a url or fileUri. Ids that do not resolve are dropped.
                    val foundMediaAttachment = attachmentIdValue?.run {
                        post?.mediaAttachments?.firstOrNull { mediaAttachment ->
                            mediaAttachment.attachmentId == attachmentIdValue &&
                                    (
                                            mediaAttachment.linkType == MediaType.VIDEO.value ||
                                                    mediaAttachment.url != null ||
                                                    mediaAttachment.fileUri != null
                                            )
                        }
                    }
                    foundMediaAttachment?.let { mediaAttachments.add(it) }

                }

                // If no media resolved, the same div goes on to the h2, link and poll checks.
                if (mediaAttachments.isNotEmpty()) {
                    val paragraph = Paragraph().apply {
                        type = Paragraph.ParagraphType.MEDIA
                        media = mediaAttachments
                    }
                    paragraphsList.add(paragraph)

                    continue
                }

            }

            // The default href pattern is passed, but the h2 branch does not use it.
            val h2Tags = grabHTMLLinks(divInnerHtml, patternH2Tag)

            if (h2Tags.isNotEmpty()) {
                h2Tags.forEach { h2Tag ->
                    val h2Title = h2Tag.linkText?.trim()

                    h2Title
                        ?.let {
                            if (it.isNotEmpty()) {
                                val paragraph = Paragraph().apply {
                                    type = Paragraph.ParagraphType.TITLE
                                    text = it
                                }
                                paragraphsList.add(paragraph)
                            }
                        }
                }
            }

            // Link ids are matched only by attachmentId in linksAttachments and are also emitted
            // as a MEDIA paragraph.
            val linkTags = grabHTMLLinks(divInnerHtml, patternLinkTag, patternMediaAttachmentID)

            if (linkTags.isNotEmpty()) {

                val linkAttachments = mutableListOf<PostLink>()

                linkTags.forEach { attachmentId ->
                    val attachmentIdValue = attachmentId.link

                    val foundLinkAttachment = attachmentIdValue?.run {
                        post?.linksAttachments?.firstOrNull {
                            it.attachmentId == attachmentIdValue
                        }
                    }

                    foundLinkAttachment?.let { linkAttachments.add(it) }



                }

                if (linkAttachments.isNotEmpty()) {
                    val paragraph = Paragraph().apply {
                        type = Paragraph.ParagraphType.MEDIA
                        media = linkAttachments
                    }
                    paragraphsList.add(paragraph)

                    continue
                }


            }


            val pollTags = grabHTMLLinks(divInnerHtml, patternPollTag, patternMediaAttachmentID)

            if (pollTags.isNotEmpty()) {
                // Only the first poll tag's id is used, and the paragraph is added even when
                // pollsList has no matching poll, leaving poll null.
                val pollAttachmentId = pollTags[0].link

                pollAttachmentId
                    ?.run {
                        if (pollAttachmentId.isNotEmpty()) {
                            val paragraph = Paragraph().apply {
                                type = Paragraph.ParagraphType.POLL
                                poll = post?.pollsList?.firstOrNull {
                                    it.attachmentId == pollAttachmentId
                                }
                            }
                            paragraphsList.add(paragraph)
                        }
                    }
            }

        }

        // Trailing text after the last div, or the whole text when there are no divs.
        if (lastStart < htmlText.length) {
            val lastPlainText = htmlText.substring(lastStart).trim()
            if (lastPlainText.isNotEmpty()) {
                val paragraph = Paragraph().apply {
                    type = Paragraph.ParagraphType.TEXT
                    text = lastPlainText
                }
                paragraphsList.add(paragraph)
            }
        }

        return paragraphsList
    }

    /**
     * Runs synchronously and hands both lists to the callback, which gets two empty lists for null
     * html.
     */
    fun getTagsFromHtmlText(html: String?, callback: (hashTags: List<Hashtag>, mentions: List<PostMention>) -> Unit) {
        val hashtags = mutableListOf<Hashtag>()
        val mentions = mutableListOf<PostMention>()

        html
                ?.run { this.mentions }
                ?.forEach { socialTag ->
                    when (socialTag.type ?: return@forEach) {
                        // Tags whose type is null were already skipped by the return@forEach, so
                        // only USER and PLACE reach this branch.
                        SocialTagType.USER,
                        SocialTagType.PLACE -> {
                            val mention = PostMention()
                            mention.mentionId = socialTag.link
                            mention.displayName = socialTag.word?.toString()
                            // A PLACE tag is stored as a LOCATION mention and every other tag here
                            // as USER.
                            mention.mentionType = if (socialTag.type == SocialTagType.PLACE) {
                                MentionType.LOCATION.value
                            } else {
                                MentionType.USER.value
                            }
                            mentions.add(mention)
                        }
                        SocialTagType.HASHTAG -> {
                            val hashtag = Hashtag()
                            // Drops the '#' and any delimiter before it.
                            hashtag.name = socialTag.word?.toString()?.substringAfter("#")?.trim()
                            hashtags.add(hashtag)
                        }
                        else -> {
                        }
                    }
                }

        // Returns Unit from the callback; results are only reachable through it.
        return callback(hashtags, mentions)
    }

    // Loads the page and reads its title and image from the meta tags
    fun getLinkMetaTags(urlString: String): PostLink? {
        // Jsoup.connect().get() does a blocking network request, which Android forbids on the main
        // thread. Any throwable, including a malformed URL in URL(), yields null.
        return try {
            val link = PostLink()

            link.linkType = MediaType.LINK.value
            link.url = urlString
            link.domain = URL(urlString).host

            val doc = Jsoup.connect(urlString).get()
            // The page's title element wins; a meta title is used only when this is empty.
            link.title = doc.title()

            val meta = doc.getElementsByTag("meta")

            meta.forEach {
                // The name attribute is checked before property, so a tag with both is keyed by
                // name.
                val nameKey = when {
                    it.hasAttr("name") -> {
                        "name"
                    }
                    it.hasAttr("property") -> {
                        "property"
                    }
                    else -> {
                        null
                    }
                }

                nameKey?.let { nonNullNameKey ->
                    val p = it.attr(nonNullNameKey)

                    when (p) {
                        "image",
                        "og:image" -> {
                            val url = it.attr("content")
                            // The image is kept only if the whole content value matches a web URL,
                            // and a later matching image tag replaces an earlier one.
                            val matchImageUrl = PatternsCompat.AUTOLINK_WEB_URL.toRegex().matches(url)
                            if (matchImageUrl)
                                link.image = url
                        }
                        "title",
                        "og:title" -> {
                            if (TextUtils.isEmpty(link.title))
                                link.title = it.attr("content")
                        }
                    }
                }
            }
            // The link is returned only when a title is set; otherwise the preview is discarded.
            if (link.title != null)
                link
            else
                null
        } catch (t: Throwable) {
            null
        }
    }

}
