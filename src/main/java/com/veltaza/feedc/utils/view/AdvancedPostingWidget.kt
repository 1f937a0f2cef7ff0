package com.veltaza.feedc.utils.view

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.toRawTextWithMentions
import com.veltaza.feedc.models.Paragraph
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.posting.OnPostingMediaListener
import com.veltaza.feedc.screens.posting.PostingMediaAdapter
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.mentions.interfaces.SuggestionsVisibilityManager
import com.veltaza.feedc.utils.mentions.mentions.Mentionable
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizer
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizerConfig
import com.veltaza.feedc.utils.mentions.tokenization.interfaces.QueryTokenReceiver
import com.veltaza.feedc.utils.ui.LinkInsertFilter

/**
 * The body editor of PostingActivity: a column of paragraphs, each one of
 * - a text field (MentionsEditText) with mentions, hashtags and links,
 * - a heading field (one line, bold),
 * - a media list (photos, videos and link previews, a RecyclerView of PostingMediaAdapter),
 * - a poll editor (PollCreationView).
 * A text field always ends the column, so there is somewhere to type after the last media or poll.
 * The field with focus is currentTextField; media and polls are inserted after it. getHtmlText
 * writes the column as the post html that HTMLUtils.getParagraphsFromPost reads back: text as is
 * (mentions as <a href="type_id">), headings as <div><h2>..</h2></div>, media lists as
 * <div><media attachmentId=".."></media>..</div> and polls as <div><poll attachmentId=".."></poll></div>.
 */
class AdvancedPostingWidget : LinearLayout {

    var currentTextField: MentionsEditText? = null
        private set

    val lastTextField: MentionsEditText?
        get() = (childCount - 1 downTo 0).map { getChildAt(it) }.firstOrNull { it is MentionsEditText } as? MentionsEditText

    val lastView: View?
        get() = if (childCount > 0) getChildAt(childCount - 1) else null

    /**
     * The text of all text and heading fields, mentions as their shown text, one paragraph per
     * line.
     */
    val rawText: String
        get() = textFields().map { it.text?.toString()?.trim().orEmpty() }.filter { it.isNotEmpty() }.joinToString("\n")

    val allMediaList: List<PostLink>
        get() = mediaLists().flatMap { (it.adapter as? PostingMediaAdapter)?.mediaList.orEmpty() }

    private var onMediaListener: OnPostingMediaListener? = null
    private var queryTokenReceiver: QueryTokenReceiver? = null
    private var suggestionVisibilityManager: SuggestionsVisibilityManager? = null
    private var h2ParagraphSelectionListener: ((Boolean) -> Unit)? = null
    private var linkDetectorListener: ((MentionsEditText, String) -> Unit)? = null
    private var contentChangedListener: ((PostLink?) -> Unit)? = null
    private val headingFields = mutableSetOf<MentionsEditText>()
    private val detectedLinks = mutableListOf<String>()
    private var isRebuilding = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        orientation = VERTICAL
        val field = createTextField(false, null)
        addView(field)
        currentTextField = field
        updateHints()
    }

    fun setOnMediaListener(listener: OnPostingMediaListener?) {
        onMediaListener = listener
        mediaLists().forEach { (it.adapter as? PostingMediaAdapter)?.onPostingMediaListener = listener }
    }

    fun setQueryTokenReceiver(receiver: QueryTokenReceiver?) {
        queryTokenReceiver = receiver
        textFields().filter { !isHeading(it) }.forEach { it.setQueryTokenReceiver(receiver) }
    }

    fun setSuggestionVisibilityManager(manager: SuggestionsVisibilityManager?) {
        suggestionVisibilityManager = manager
        textFields().filter { !isHeading(it) }.forEach { it.setSuggestionsVisibilityManager(manager) }
    }

    /**
     * Told true when a heading gets the focus and false when a text field does.
     */
    fun setH2ParagraphSelectionListener(listener: ((Boolean) -> Unit)?) {
        h2ParagraphSelectionListener = listener
        currentTextField?.let { listener?.invoke(isHeading(it)) }
    }

    /**
     * Told about each new link typed or pasted into a text field.
     */
    fun setLinkDetectorListener(listener: ((MentionsEditText, String) -> Unit)?) {
        linkDetectorListener = listener
    }

    /**
     * Told after every change of the content: with the attachment when one was added (so it can be
     * uploaded), with null otherwise.
     */
    fun setPostingWidgetContentChanged(listener: ((PostLink?) -> Unit)?) {
        contentChangedListener = listener
    }

    // region Text

    /**
     * Turns the line under the selection of the current text field into a heading, splitting the
     * field around it; on a heading, turns it back into text joined with the text around it.
     */
    fun handleTitle(selectionStart: Int, selectionEnd: Int) {
        val field = currentTextField ?: return
        if (isHeading(field)) {
            val text = createTextField(false, field.text?.toString())
            replaceChild(field, text)
            focusField(text, text.length())
            mergeTextFieldsAround(text)
        } else {
            val text = field.mentionsText
            val start = selectionStart.coerceIn(0, text.length)
            val end = selectionEnd.coerceIn(start, text.length)
            val lineStart = text.lastIndexOf('\n', start - 1) + 1
            val lineEnd = text.indexOf('\n', end).let { if (it < 0) text.length else it }
            val before = text.subSequence(0, (lineStart - 1).coerceAtLeast(0))
            val line = text.subSequence(lineStart, lineEnd).toString().replace("\n", " ").trim()
            val after = if (lineEnd < text.length) text.subSequence(lineEnd + 1, text.length) else ""
            val heading = createTextField(true, line)
            var index = indexOfChild(field)
            if (lineStart == 0) {
                replaceChild(field, heading)
            } else {
                setFieldText(field, before)
                addView(heading, ++index)
            }
            // The rest of the text follows the heading, joined with a text field already there.
            val next = getChildAt(indexOfChild(heading) + 1)
            if (next is MentionsEditText && !isHeading(next)) {
                if (after.isNotEmpty()) setFieldText(next, SpannableStringBuilder(after).apply { if (next.length() > 0) append("\n").append(next.mentionsText) })
            } else {
                addView(createTextField(false, after), indexOfChild(heading) + 1)
            }
            focusField(heading, heading.length())
        }
        updateHints()
        contentChangedListener?.invoke(null)
    }

    fun insertMention(mention: Mentionable) {
        currentTextField?.insertMention(mention)
    }

    /**
     * Splits the current text field at the cursor: it keeps before, and after goes to a new text
     * field behind a new, empty media list, which the next attachment then goes into.
     */
    fun setBreakLine(before: CharSequence, after: CharSequence) {
        val field = currentTextField ?: return
        setFieldText(field, before)
        val index = indexOfChild(field)
        addView(createMediaList(), index + 1)
        addView(createTextField(false, after), index + 2)
        field.setSelection(field.length())
    }

    /**
     * The nearest text or heading field before the child at index.
     */
    fun getPrevTextField(index: Int): MentionsEditText? {
        return (index - 1 downTo 0).map { getChildAt(it) }.firstOrNull { it is MentionsEditText } as? MentionsEditText
    }

    fun removeLinkFromArray(url: String?) {
        detectedLinks.remove(url)
    }

    // endregion

    // region Media

    /**
     * The media list right after the current text field, if there is one.
     */
    fun getCurrentMediaList(): RecyclerView? {
        val field = currentTextField ?: lastTextField ?: return null
        return getChildAt(indexOfChild(field) + 1) as? RecyclerView
    }

    /**
     * Adds an empty media list after the current text field.
     */
    fun addNewMediaList(): RecyclerView {
        val field = currentTextField ?: lastTextField
        val list = createMediaList()
        addView(list, if (field != null) indexOfChild(field) + 1 else childCount)
        ensureTextFieldAtEnd()
        return list
    }

    fun addAttachment(media: PostLink) {
        val list = getCurrentMediaList() ?: addNewMediaList()
        (list.adapter as? PostingMediaAdapter)?.add(media)
        resizeMedialist(list)
        contentChangedListener?.invoke(media)
    }

    /**
     * Removes a media list (empty, or about to be refilled), joining the text fields around it.
     */
    fun removeMediaList(recyclerView: RecyclerView?) {
        if (recyclerView == null || indexOfChild(recyclerView) < 0) return
        val previous = getChildAt(indexOfChild(recyclerView) - 1)
        removeView(recyclerView)
        if (previous is MentionsEditText) mergeTextFieldsAround(previous)
        ensureTextFieldAtEnd()
        contentChangedListener?.invoke(null)
    }

    /**
     * Lays the list out by its size: one item full width, two or four in two columns, others in
     * three.
     */
    fun resizeMedialist(recyclerView: RecyclerView?) {
        val count = recyclerView?.adapter?.itemCount ?: return
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = when (count) {
            0, 1 -> 1
            2, 4 -> 2
            else -> 3
        }
    }

    /**
     * Moves the only media of a list into the nearest other media list (before it, else after
     * it), which is returned; null when there is no other list.
     */
    fun concatDivs(media: PostLink, recyclerView: RecyclerView?): RecyclerView? {
        if (recyclerView == null) return null
        val index = indexOfChild(recyclerView)
        val lists = mediaLists().filter { it != recyclerView }
        val target = lists.lastOrNull { indexOfChild(it) < index } ?: lists.firstOrNull { indexOfChild(it) > index } ?: return null
        (recyclerView.adapter as? PostingMediaAdapter)?.remove(media.attachmentId)
        removeMediaList(recyclerView)
        (target.adapter as? PostingMediaAdapter)?.add(media)
        resizeMedialist(target)
        contentChangedListener?.invoke(null)
        return target
    }

    /**
     * Moves a media out of its list into a list of its own right after it, which is returned.
     */
    fun makeMediaDiv(media: PostLink, recyclerView: RecyclerView?): RecyclerView? {
        if (recyclerView == null || indexOfChild(recyclerView) < 0) return null
        val list = createMediaList()
        addView(list, indexOfChild(recyclerView) + 1)
        (recyclerView.adapter as? PostingMediaAdapter)?.remove(media.attachmentId)
        resizeMedialist(recyclerView)
        (list.adapter as? PostingMediaAdapter)?.add(media)
        resizeMedialist(list)
        contentChangedListener?.invoke(null)
        return list
    }

    /**
     * Makes media the post's only cover.
     */
    fun selectCover(media: PostLink?) {
        deselectCover()
        media?.isCover = true
        mediaLists().forEach { it.adapter?.notifyDataSetChanged() }
        contentChangedListener?.invoke(null)
    }

    fun deselectCover() {
        mediaLists().forEach { (it.adapter as? PostingMediaAdapter)?.deselectCover() }
        pollViews().forEach { it.poll.isCover = false }
    }

    fun updateUploadingProgress(attachmentId: String?, progress: Int) {
        mediaLists().forEach { (it.adapter as? PostingMediaAdapter)?.updateUploadingProgress(attachmentId, progress) }
    }

    // endregion

    // region Polls

    /**
     * Adds a poll editor after the current text field and returns it.
     */
    fun createPoll(): View {
        val field = currentTextField ?: lastTextField
        val pollView = createPollView(Poll())
        addView(pollView, if (field != null) indexOfChild(field) + 1 else childCount)
        ensureTextFieldAtEnd()
        contentChangedListener?.invoke(null)
        return pollView
    }

    /**
     * Every poll, with the post title as its question.
     */
    fun getAllPolls(title: String?): List<Poll> = pollViews().map { it.getPoll(title) }

    /**
     * A poll needs at least two answers. The editors of polls that have fewer mark their empty
     * options.
     */
    fun isValidPolls(polls: List<Poll>): Boolean {
        var isValid = true
        pollViews().forEach { pollView ->
            val poll = polls.firstOrNull { it.attachmentId == pollView.poll.attachmentId } ?: return@forEach
            val pollIsValid = (poll.pollAnswers?.count { !it.text.isNullOrBlank() } ?: 0) >= 2
            pollView.showErrors(!pollIsValid)
            if (!pollIsValid) isValid = false
        }
        return isValid
    }

    // endregion

    // region Html

    fun getHtmlText(): String {
        val html = StringBuilder()
        for (index in 0 until childCount) {
            when (val child = getChildAt(index)) {
                is MentionsEditText -> if (isHeading(child)) {
                    val title = child.text?.toString()?.trim().orEmpty()
                    if (title.isNotEmpty()) html.append("<div><h2>").append(title).append("</h2></div>")
                } else {
                    PostingRepository.replaceRawHahstagsIntoMention(child)
                    val text = PostingRepository.replaceMentionsTextToHtml(child.mentionsText).trim()
                    // Two text fields in a row (around an empty media list) stay two lines.
                    if (text.isNotEmpty() && html.isNotEmpty() && !html.endsWith("</div>")) html.append("\n")
                    html.append(text)
                }
                is RecyclerView -> html.append(PostingRepository.replaceMediaListToHtml((child.adapter as? PostingMediaAdapter)?.mediaList.orEmpty()))
                is PollCreationView -> html.append("<div><poll attachmentId=\"").append(child.poll.attachmentId).append("\"></poll></div>")
            }
        }
        return html.toString()
    }

    /**
     * Rebuilds the column from a post's html, as getHtmlText wrote it. Its media are shown as they
     * are, without being reported as new attachments.
     */
    fun setEditablePost(post: PostModel?) {
        isRebuilding = true
        removeAllViews()
        headingFields.clear()
        currentTextField = null
        HTMLUtils.getParagraphsFromPost(post).forEach { paragraph ->
            when (paragraph.type) {
                Paragraph.ParagraphType.TEXT -> {
                    val field = createTextField(false, null)
                    addView(field)
                    // Links already in the post are not new links to preview.
                    field.ignoreLinksTracking = true
                    HTMLUtils.convertFromHtmlToEditText(context, paragraph.text, field)
                    field.ignoreLinksTracking = false
                }
                Paragraph.ParagraphType.TITLE -> addView(createTextField(true, paragraph.text?.toRawTextWithMentions()?.toString()))
                Paragraph.ParagraphType.MEDIA -> {
                    val list = createMediaList()
                    addView(list)
                    paragraph.media.forEach { (list.adapter as? PostingMediaAdapter)?.add(it) }
                    resizeMedialist(list)
                }
                Paragraph.ParagraphType.POLL -> paragraph.poll?.let { addView(createPollView(it)) }
            }
        }
        if (childCount == 0 || getChildAt(0) !is MentionsEditText) addView(createTextField(false, null), 0)
        ensureTextFieldAtEnd()
        currentTextField = lastTextField
        updateHints()
        isRebuilding = false
    }

    // endregion

    private fun isHeading(field: View?): Boolean = headingFields.contains(field)

    private fun children(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun textFields(): List<MentionsEditText> = children().filterIsInstance<MentionsEditText>()

    private fun mediaLists(): List<RecyclerView> = children().filterIsInstance<RecyclerView>()

    private fun pollViews(): List<PollCreationView> = children().filterIsInstance<PollCreationView>()

    private fun createTextField(heading: Boolean, text: CharSequence?): MentionsEditText {
        val field = MentionsEditText(context)
        if (heading) headingFields.add(field)
        field.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        field.background = null
        val horizontalPadding = resources.dp2px(24f)
        val verticalPadding = resources.dp2px(8f)
        field.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        field.gravity = Gravity.TOP or Gravity.START
        field.setTextColor(ContextCompat.getColor(context, R.color.textMain))
        field.setHintTextColor(ContextCompat.getColor(context, R.color.textNotActive))
        if (heading) {
            // A heading is one line; Enter moves on to the text after it.
            field.textSize = 18f
            field.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            field.imeOptions = EditorInfo.IME_ACTION_NEXT
            field.setOnEditorActionListener { _, _, _ ->
                (getChildAt(indexOfChild(field) + 1) as? MentionsEditText)?.let { focusField(it, 0) }
                true
            }
        } else {
            field.textSize = 14f
            field.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.NORMAL)
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            field.setTokenizer(WordTokenizer(WordTokenizerConfig.Builder().setExplicitChars("@").setThreshold(0).setMaxNumKeywords(0).build()))
            field.setQueryTokenReceiver(queryTokenReceiver)
            field.setSuggestionsVisibilityManager(suggestionVisibilityManager)
            field.filters = arrayOf(LinkInsertFilter(object : MentionsEditText.OnTypedLinkDetectedListener {
                override fun onTypedLinkDetected(url: String) {
                    detectedLinks.add(url)
                    linkDetectorListener?.invoke(field, url)
                }
            }, detectedLinks, field))
        }
        if (text != null) setFieldText(field, text)
        field.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) makeCurrent(field)
        }
        field.setOnKeyListener { _, keyCode, event ->
            // Backspace at the start of a field joins it to the field before it, or removes it
            // when it is empty and follows a media list or poll.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN &&
                field.selectionStart == 0 && field.selectionEnd == 0) joinWithPrevious(field) else false
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!isRebuilding) contentChangedListener?.invoke(null)
            }
        })
        return field
    }

    private fun joinWithPrevious(field: MentionsEditText): Boolean {
        val index = indexOfChild(field)
        if (index <= 0) return false
        val previous = getChildAt(index - 1)
        if (previous is MentionsEditText && isHeading(previous) == isHeading(field)) {
            val cursor = previous.length()
            mergeTextFields(previous, field)
            focusField(previous, cursor)
            return true
        }
        if (field.length() == 0 && index < childCount - 1) {
            val previousField = getPrevTextField(index)
            removeView(field)
            headingFields.remove(field)
            val next = previousField ?: lastTextField
            focusField(next, next?.length() ?: 0)
            updateHints()
            return true
        }
        return false
    }

    /**
     * Joins a text field with the text fields right before and after it.
     */
    private fun mergeTextFieldsAround(field: MentionsEditText) {
        if (isHeading(field)) return
        val next = getChildAt(indexOfChild(field) + 1)
        if (next is MentionsEditText && !isHeading(next)) mergeTextFields(field, next)
        val previous = getChildAt(indexOfChild(field) - 1)
        if (previous is MentionsEditText && !isHeading(previous)) {
            val wasCurrent = currentTextField == field
            val cursor = previous.length() + 1 + (field.selectionStart.coerceAtLeast(0))
            mergeTextFields(previous, field)
            if (wasCurrent) focusField(previous, cursor)
        }
    }

    /**
     * Appends second's text (mentions included) to first, on a new line, and removes second.
     */
    private fun mergeTextFields(first: MentionsEditText, second: MentionsEditText) {
        val merged = SpannableStringBuilder(first.mentionsText)
        if (first.length() > 0 && second.length() > 0) merged.append("\n")
        merged.append(second.mentionsText)
        setFieldText(first, merged)
        removeView(second)
        headingFields.remove(second)
        if (currentTextField == second) currentTextField = first
        updateHints()
    }

    /**
     * Makes field the one that typing, mentions, media and polls go to.
     */
    private fun makeCurrent(field: MentionsEditText) {
        if (currentTextField == field) return
        currentTextField = field
        h2ParagraphSelectionListener?.invoke(isHeading(field))
    }

    /**
     * Makes field current and puts the cursor at position in it.
     */
    private fun focusField(field: MentionsEditText?, position: Int) {
        field ?: return
        makeCurrent(field)
        field.requestFocus()
        field.setSelection(position.coerceIn(0, field.length()))
    }

    /**
     * Sets text that is already in the post, so links in it are not reported as new.
     */
    private fun setFieldText(field: MentionsEditText, text: CharSequence) {
        val ignoreLinksTracking = field.ignoreLinksTracking
        field.ignoreLinksTracking = true
        field.setText(SpannableStringBuilder(text))
        field.ignoreLinksTracking = ignoreLinksTracking
    }

    private fun replaceChild(old: MentionsEditText, new: View) {
        val index = indexOfChild(old)
        removeView(old)
        headingFields.remove(old)
        if (currentTextField == old) currentTextField = null
        addView(new, index)
    }

    private fun ensureTextFieldAtEnd() {
        val last = lastView
        if (last !is MentionsEditText || isHeading(last)) addView(createTextField(false, null))
        updateHints()
    }

    /**
     * Only the first field of an otherwise empty post shows the "start writing" hint; headings show
     * the title hint.
     */
    private fun updateHints() {
        textFields().forEachIndexed { index, field ->
            field.hint = when {
                isHeading(field) -> K.string.addTitle()
                index == 0 && childCount == 1 -> K.string.createPostFirstTextPlaceholder()
                else -> null
            }
        }
    }

    private fun createMediaList(): RecyclerView {
        val list = RecyclerView(context)
        list.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val margin = resources.dp2px(24f)
            setMargins(margin, resources.dp2px(8f), margin, resources.dp2px(8f))
        }
        list.layoutManager = GridLayoutManager(context, 1)
        list.isNestedScrollingEnabled = false
        list.adapter = PostingMediaAdapter(context, onMediaListener)
        list.setSpaceBetweenItems(2f, 2f, 2f, 2f)
        return list
    }

    private fun createPollView(poll: Poll): PollCreationView {
        val pollView = PollCreationView(context, poll)
        pollView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            val margin = resources.dp2px(24f)
            setMargins(margin, resources.dp2px(8f), margin, resources.dp2px(8f))
        }
        pollView.setOnChangedListener { if (!isRebuilding) contentChangedListener?.invoke(null) }
        pollView.setOnRemoveListener { removed ->
            val previous = getChildAt(indexOfChild(removed) - 1)
            removeView(removed)
            if (previous is MentionsEditText) mergeTextFieldsAround(previous)
            ensureTextFieldAtEnd()
            contentChangedListener?.invoke(null)
        }
        return pollView
    }
}
