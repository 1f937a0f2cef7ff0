/*
 * Extension helpers that edit, measure and style text, and that find links, hashtags, mentions and
 * tagged HTML anchors in it. getMentions scans a string once, from left to right, and returns
 * SocialTag records whose start and end index into the scanned text. toRawTextWithMentions and
 * highLightSocialTags both rely on those records being in ascending, non-overlapping order. They
 * copy the plain runs between tags and replace each tag's source range with its word. The styling
 * helpers wrap the text in a SpannableString, attach spans over a range and return a styled copy.
 */
package com.veltaza.feedc.extensions

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan

import androidx.core.util.PatternsCompat

import com.veltaza.feedc.R
import com.veltaza.feedc.models.SocialTag
import com.veltaza.feedc.models.enums.SocialTagType
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.ui.FontSpan

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Splits on "/", drops the final piece and joins again with the new segment. For example, "a/b/c"
 * becomes "a/b/x", and "a/b/" becomes "a/b/x" because the trailing empty piece is the one dropped.
 * Text with no slash comes back as just the new segment.
 */
fun CharSequence.replaceLatPathSegment(newLastSegment: CharSequence): CharSequence {
    val urlSegments = split("/")
    val mutableSegments = urlSegments.toMutableList()
    mutableSegments.removeAt(mutableSegments.size - 1)
    mutableSegments.add(newLastSegment.toString())
    return TextUtils.join("/", mutableSegments)
}

/**
 * Empty input is returned unchanged rather than throwing on a negative end index.
 */
fun CharSequence.removeLastChar(): CharSequence {
    return if (this.isNotEmpty())
        subSequence(0, length - 1)
    else
        this
}

fun CharSequence.removeFirstChar(): CharSequence {
    return if (this.isNotEmpty())
        subSequence(1, length)
    else
        this
}

/**
 * Measures with Paint.getTextBounds, which gives the tight glyph bounds of the plain string. Any
 * spans are ignored once toString() runs.
 */
fun CharSequence.getRect(paint: Paint): Rect {
    val rect = Rect()
    paint.getTextBounds(
        toString(),
        0,
        length,
        rect
    )
    return rect
}

/**
 * This is the width of the inked bounds, which can be smaller than the advance width that
 * Paint.measureText would report.
 */
fun CharSequence.getTextWidth(paint: Paint): Int {
    return getRect(paint).width()
}


// Checking if string contains same symbol at position '1', position '1' and position '2, position '2..etc(...n)
//search for similarities (position '1' and position '2, position '2 and position '3) with [count] tolerance
// example - "aabb", count=2 - true
// count=3 - not match
fun CharSequence.isMonotonous(count: Int, sensitiveCase: Boolean = false): Boolean {
    // Text shorter than count can never hold a run that long, so it returns false straight away.
    if (length > count - 1) {
        val charArray = toString().toCharArray()
        // Holds the length of the current run of equal neighbours, counting the first character as
        // 1. It resets to 1 whenever two neighbours differ.
        var tolerance = 1
        for (i in 1 until charArray.count()) {
            if ((if (sensitiveCase) charArray[i] else charArray[i].lowercaseChar()) == (if (sensitiveCase) charArray[i - 1] else charArray[i - 1].lowercaseChar())) {
                tolerance++
            } else {
                tolerance = 1
            }
            if (tolerance == count)
                return true
        }
    }
    return false
}


/**
 * Colours and sets a typeface on the range [start, end), which must lie within the text. A null
 * colour or font falls back to the primary colour and the default font resource.
 */
fun CharSequence.highlight(
    context: Context,
    tagColorResId: Int? = R.color.primary,
    typefaceName: Int? = null,
    typefaceStyle: Int = Typeface.NORMAL,
    start: Int = 0,
    end: Int = this.length
): Spanned {
    val spannableString = SpannableString(this)
    spannableString.setSpan(
        ForegroundColorSpan(context.resources.getColor(tagColorResId ?: R.color.primary)),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    val typeface = SystemUtils.getFontWithStyle(
        typefaceName ?: R.font.helvetica_neue,
        typefaceStyle
    )
    // The TypefaceSpan(Typeface) constructor exists only from API 28. Older devices, or a null
    // typeface, go through FontSpan instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && typeface != null) {
        spannableString.setSpan(
            TypefaceSpan(typeface),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    } else {
        spannableString.setSpan(
            FontSpan(typeface), start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // Returns an immutable copy, so callers cannot add more spans to it.
    return SpannedString.valueOf(spannableString)
}

fun CharSequence.highlightPart(
    context: Context,
    target: String,
    tagColorResId: Int? = R.color.primary,
    typefaceName: Int? = null,
    typefaceStyle: Int = Typeface.NORMAL
): CharSequence {
    var finalText: CharSequence = this
    // The search ignores case, and only the first occurrence is styled. For example, "Hello hello"
    // with target "HELLO" highlights 0..5.
    val index = indexOf(target, 0, true)
    // An empty target would match at index 0 with zero length, so it leaves the text unchanged.
    if (index >= 0 && target.isNotEmpty() && this.contains(target, true)) {
        finalText = highlight(
            context,
            tagColorResId,
            typefaceName,
            typefaceStyle,
            index,
            index + target.length
        )
    }
    return finalText
}

/**
 * Multiplies the text size of the whole text by scale. For example, 0.5 renders it at half the
 * current size.
 */
fun CharSequence.scale(scale: Float): Spanned {
    val spannableString = SpannableString(this)
    spannableString.setSpan(
        RelativeSizeSpan(scale),
        0,
        this.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    return SpannedString.valueOf(spannableString)
}

val CharSequence.mentions: List<SocialTag>
    /**
     * A getter for this property would otherwise compile to getMentions(CharSequence) and clash
     * with the function below, so it gets a different JVM name.
     */
    @JvmName("mentionTags") get() = getMentions()

fun CharSequence.getMentions(): List<SocialTag> {
    val matches = ArrayList<SocialTag>()
    var matcher: Matcher
    // There are three alternatives: an HTML anchor element, a web URL, or a hashtag that may carry
    // a leading start, whitespace or punctuation character in the match.
    val mentionPattern =
        Pattern.compile(
            "(<\\s*a[^>]*>(.*?)<\\s*\\/\\s*a>)|(" + PatternsCompat.AUTOLINK_WEB_URL + ")|((?:^|\\s|$|[.,!?;])#[\\p{L}0-9_]*)"
        )
    matcher = mentionPattern.matcher(this)

    // find() walks left to right without overlap, so tags are added in ascending start order.
    while (matcher.find()) {
        val s: String = matcher.group()
        if (PatternsCompat.AUTOLINK_WEB_URL.toRegex().matches(s)) {
            val tag = SocialTag()
            tag.link = s
            tag.word = s
            tag.start = matcher.start()
            tag.end = matcher.end()
            tag.type = SocialTagType.LINK
            matches.add(tag)
        } else if ("(?:^|\\s|$|[.,!?;])#[\\p{L}0-9_]*".toRegex().matches(s)) {
            val tag = SocialTag()
            tag.link = s.substringAfter("#").trim()
            tag.word = s
            tag.start = matcher.start()
            tag.end = matcher.end()
            tag.type = SocialTagType.HASHTAG
            matches.add(tag)
        } else {
            // This branch handles the anchor alternative. Only the first link that HTMLUtils
            // returns for the match is used.
            val htmlLinks = HTMLUtils.grabHTMLLinks(s)[0]
            val linkText = htmlLinks.linkText
            val linkUrl = htmlLinks.link

            // Matches the href against each lowercased tag type name as a prefix and strips
            // "name_" from it. For example, href "user_42" yields a USER tag with link "42" and
            // the anchor text as word.
            val tags = SocialTagType.values().map { c -> c.name.lowercase() }
            for (it in tags) {
                if (linkUrl != null && linkUrl.startsWith(it)) {
                    val ret = linkUrl.removePrefix("${it}_") // will remove the prefix
                    val tag = SocialTag()
                    tag.link = ret
                    tag.word = linkText
                    tag.start = matcher.start()
                    tag.end = matcher.end()
                    tag.type = SocialTagType.valueOf(it.uppercase())
                    matches.add(tag)
                }
            }
        }
    }
    return matches
}


fun CharSequence.getSocialTagsFromMentionEditable(): List<SocialTag> {
    val matches = ArrayList<SocialTag>()
    var matcher: Matcher
    // Unlike getMentions, this looks for raw @ and # words plus URLs, and it does not handle HTML
    // anchors.
    val mentionPattern =
        Pattern.compile("((?:^|\\s|$|[.,!?;])[@#][\\p{L}0-9_]*)|(" + PatternsCompat.AUTOLINK_WEB_URL + ")")
    matcher = mentionPattern.matcher(this)

    while (matcher.find()) {
        val group: String = matcher.group()
        // Trims whitespace, then leading punctuation, so word holds only the tag or URL itself.
        val url = group.trim().trimStart('.', ',', '!', '?', ';')
        var start = matcher.start()
        val end = matcher.end()
        // Trimming shortened the group only if it began with a whitespace or punctuation
        // delimiter, so start skips that one char.
        if (group.length > url.length) {
            start += 1
        }
        if (url.startsWith("@")) {
            val tag = SocialTag()
            tag.type = SocialTagType.MENTION
            tag.start = start
            tag.word = url
            tag.end = end
            matches.add(tag)
        } else if (url.startsWith("#")) {
            val tag = SocialTag()
            tag.type = SocialTagType.HASHTAG
            tag.start = start
            tag.word = url
            tag.end = end
            matches.add(tag)
        } else {
            val tag = SocialTag()
            tag.type = SocialTagType.LINK
            tag.start = start
            tag.word = url
            tag.end = end
            matches.add(tag)
        }
    }
    return matches
}

/**
 * Rebuilds the text with every HTML anchor replaced by its visible text, while hashtags and links
 * are copied as their matched word.
 */
fun CharSequence.toRawTextWithMentions(): CharSequence {
    var i = 0
    val builder = StringBuilder()
    val mentions = getMentions()
    if (mentions.isNotEmpty()) {
        for (tag in mentions) {
            builder.append(
                subSequence(
                    i,
                    tag.start
                ).toString()
            )
            // i moves past the tag before the type check. A tag with a null type, or a type with
            // no branch below, therefore drops its source text from the output.
            i = tag.end
            when (tag.type ?: continue) {
                SocialTagType.HASHTAG -> {
                    builder.append(tag.word)
                }
                SocialTagType.PLACE -> {
                    builder.append(tag.word)
                }
                SocialTagType.USER -> {
                    builder.append(tag.word)
                }
                SocialTagType.LINK -> {
                    builder.append(tag.word)
                }
                else -> { }
            }
        }
    }
    // Appends whatever follows the last tag, or the whole text when no tags were found.
    if (i < length) {
        builder.append(subSequence(i, length).toString())
    }
    return builder
}

/**
 * Works like toRawTextWithMentions but builds spans as it goes. Each tag type gets its own styling
 * and listener pair, and every plain run gets the otherText listeners.
 */
fun CharSequence.highLightSocialTags(
    context: Context,
    hashTagClickListener: ((String) -> Unit)? = null,
    otherTextClickListener: ((String) -> Unit)? = null,
    userTagClickListener: ((String) -> Unit)? = null,
    placeTagClickListener: ((String) -> Unit)? = null,
    linkClickListener: ((String) -> Unit)? = null,
    linkLongClickListener: ((String) -> Unit)? = null,
    hashTagLongClickListener: ((String) -> Unit)? = null,
    otherTextLongClickListener: ((String) -> Unit)? = null,
    userTagLongClickListener: ((String) -> Unit)? = null,
    placeTagLongClickListener: ((String) -> Unit)? = null
): CharSequence {
    var i = 0
    val builder = SpannableStringBuilder()
    val mentions = getMentions()
    if (mentions.isNotEmpty()) {
        for (tag in mentions) {
            val plainText = subSequence(
                i,
                tag.start
            ).toString()
            // Offsets come from the builder, not the source, because anchors shrink to their
            // visible text. For example, in "Hi <a href=\"user_7\">Bo</a>", "Bo" occupies 3..5 in
            // the builder.
            val start = builder.length
            builder.append(plainText)
            builder.setSpannable(
                context,
                null,
                null,
                Typeface.NORMAL,
                start = start,
                end = start + plainText.length,
                clickID = plainText,
                clickListener = otherTextClickListener,
                longPressListener = otherTextLongClickListener,
            )
            i = tag.end
            val tagStart = builder.length
            // tagStart is taken before the append so that the span covers exactly the appended
            // word.
            when (tag.type ?: continue) {
                SocialTagType.HASHTAG -> {
                    builder.append(tag.word)
                    builder.setSpannable(
                        context,
                        R.color.textMain,
                        R.font.helvetica_neue,
                        Typeface.BOLD,
                        start = tagStart,
                        end = tagStart + (tag.word?.length ?: 0),
                        clickID = tag.link,
                        clickListener = hashTagClickListener,
                        longPressListener = hashTagLongClickListener
                    )
                }
                SocialTagType.PLACE -> {
                    builder.append(tag.word)
                    builder.setSpannable(
                        context,
                        R.color.textMain,
                        R.font.helvetica_neue,
                        Typeface.BOLD,
                        start = tagStart,
                        end = tagStart + (tag.word?.length ?: 0),
                        clickID = tag.link,
                        clickListener = placeTagClickListener,
                        longPressListener = placeTagLongClickListener,
                        backgroundColorId = R.color.controlsBackground
                    )
                }
                SocialTagType.USER -> {
                    builder.append(tag.word)
                    builder.setSpannable(
                        context,
                        R.color.textMain,
                        R.font.helvetica_neue,
                        Typeface.BOLD,
                        start = tagStart,
                        end = tagStart + (tag.word?.length ?: 0),
                        clickID = tag.link,
                        clickListener = userTagClickListener,
                        longPressListener = userTagLongClickListener,
                        backgroundColorId = R.color.controlsBackground
                    )
                }
                SocialTagType.LINK -> {
                    builder.append(tag.word)
                    builder.setSpannable(
                        context,
                        R.color.primary,
                        null,
                        Typeface.NORMAL,
                        start = tagStart,
                        end = tagStart + (tag.word?.length ?: 0),
                        clickID = tag.link,
                        clickListener = linkClickListener,
                        longPressListener = linkLongClickListener
                    )
                }
                else -> { }
            }
        }
    }
    // Trailing text after the last tag is styled and made clickable the same way as the runs
    // between tags.
    if (i < length) {
        val plainText = subSequence(
            i,
            length
        ).toString()
        val start = builder.length
        builder.append(plainText)
        builder.setSpannable(
            context,
            null,
            null,
            Typeface.NORMAL,
            start = start,
            end = start + plainText.length,
            clickID = plainText,
            clickListener = otherTextClickListener,
            longPressListener = otherTextLongClickListener,
        )
    }
    return builder
}

fun CharSequence.setParagraphSpacing(spacePx: Int): CharSequence {
    // Every single newline becomes a pair. For example, "a\nb" becomes "a\n\nb".
    val spacingParagraphRegex = Regex("\n")
    val spacingMatch = "\n\n"
    val spannedText =
        SpannableString(spacingParagraphRegex.replace(this, spacingMatch))
    val pattern = Pattern.compile(spacingMatch) // regex pattern for a doubled newline
    val matcher = pattern.matcher(spannedText)
    while (matcher.find()) {
        // Sizes only the second newline of each pair, to spacePx pixels since dip is false. The
        // blank line it forms then sets the gap between paragraphs.
        spannedText.setSpan(
            AbsoluteSizeSpan(spacePx, false),
            matcher.start() + 1,
            matcher.end(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return spannedText
}

/**
 * Returns a mutable SpannableStringBuilder with the whole text underlined, so callers can keep
 * adding spans to it.
 */
fun CharSequence.underlineText(): CharSequence {
    val spannable = SpannableStringBuilder(this)
    spannable.setSpan(
        UnderlineSpan(),
        0,
        this.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return spannable
}
