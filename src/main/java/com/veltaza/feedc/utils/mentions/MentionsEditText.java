package com.veltaza.feedc.utils.mentions;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.veltaza.feedc.utils.mentions.interfaces.SuggestionsVisibilityManager;
import com.veltaza.feedc.utils.mentions.mentions.MentionSpan;
import com.veltaza.feedc.utils.mentions.mentions.Mentionable;
import com.veltaza.feedc.utils.mentions.mentions.MentionsEditable;
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken;
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizer;
import com.veltaza.feedc.utils.mentions.tokenization.interfaces.QueryTokenReceiver;
import com.veltaza.feedc.utils.ui.LinkInsertFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText that holds mentions (users, places, hashtags) as MentionSpans in a MentionsEditable.
 * With a tokenizer and a QueryTokenReceiver set, the word typed at the cursor is reported as a
 * QueryToken; insertMention then replaces that word with the chosen mention. A deletion that
 * touches a FULL_DELETE mention removes the whole mention; any other edit inside a mention turns
 * it back into plain text.
 */
public class MentionsEditText extends AppCompatEditText {

    /**
     * Told when a web address is typed or pasted into the field (see initTrackingLinks).
     */
    public interface OnTypedLinkDetectedListener {
        void onTypedLinkDetected(String url);
    }

    private WordTokenizer tokenizer;
    private QueryTokenReceiver queryTokenReceiver;
    private SuggestionsVisibilityManager suggestionsVisibilityManager;
    private boolean ignoreLinksTracking = false;
    private final List<String> detectedLinks = new ArrayList<>();

    private final List<MentionSpan> touchedMentions = new ArrayList<>();
    private final List<MentionSpan> mentionsToDelete = new ArrayList<>();
    private boolean isEditingMentions = false;
    private QueryToken lastQueryToken = null;

    public MentionsEditText(Context context) {
        super(context);
        init();
    }

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setEditableFactory(new Editable.Factory() {
            @Override
            public Editable newEditable(CharSequence source) {
                return new MentionsEditable(source);
            }
        });
        // The text set by the super constructor was built by the default factory.
        setText(getText());
        addTextChangedListener(new MentionWatcher());
    }

    public MentionsEditable getMentionsText() {
        Editable text = getText();
        if (text instanceof MentionsEditable) return (MentionsEditable) text;
        setText(text);
        return (MentionsEditable) getText();
    }

    public void setTokenizer(WordTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
        this.queryTokenReceiver = queryTokenReceiver;
    }

    public void setSuggestionsVisibilityManager(SuggestionsVisibilityManager suggestionsVisibilityManager) {
        this.suggestionsVisibilityManager = suggestionsVisibilityManager;
    }

    public boolean getIgnoreLinksTracking() {
        return ignoreLinksTracking;
    }

    /**
     * While true, typed or pasted links are not reported to the link listener.
     */
    public void setIgnoreLinksTracking(boolean ignoreLinksTracking) {
        this.ignoreLinksTracking = ignoreLinksTracking;
    }

    /**
     * Reports each new web address typed or pasted into the field to the listener, once per
     * address.
     */
    public void initTrackingLinks(final OnTypedLinkDetectedListener listener) {
        OnTypedLinkDetectedListener recordingListener = new OnTypedLinkDetectedListener() {
            @Override
            public void onTypedLinkDetected(String url) {
                detectedLinks.add(url);
                if (listener != null) listener.onTypedLinkDetected(url);
            }
        };
        InputFilter[] filters = getFilters();
        InputFilter[] withLinks = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, withLinks, 0, filters.length);
        withLinks[filters.length] = new LinkInsertFilter(recordingListener, detectedLinks, this);
        setFilters(withLinks);
    }

    /**
     * Replaces the query word at the cursor with the mention, followed by a space. With no query
     * word the mention is inserted at the cursor.
     */
    public void insertMention(Mentionable mention) {
        Editable text = getMentionsText();
        int cursor = Math.max(getSelectionStart(), 0);
        int start = cursor;
        if (tokenizer != null && tokenizer.getQueryToken(text, tokenizer.findTokenStart(text, cursor), cursor) != null) {
            start = tokenizer.findTokenStart(text, cursor);
        }
        int end = replaceWithMention(mention, start, cursor);
        getMentionsText().insert(end, " ");
        setSelection(Math.min(end + 1, length()));
    }

    /**
     * Inserts the mention at the cursor, leaving the text around it untouched.
     */
    public void insertMentionWithoutToken(Mentionable mention) {
        int cursor = Math.max(getSelectionStart(), 0);
        int end = replaceWithMention(mention, cursor, cursor);
        setSelection(end);
    }

    /**
     * Replaces the text between start and end with the mention.
     */
    public void insertMentionToPosition(Mentionable mention, int start, int end) {
        replaceWithMention(mention, start, end);
    }

    /**
     * Adds the mention at the end of the text, followed by a space when withSpace is true.
     */
    public void appendMentionToEnd(Mentionable mention, boolean withSpace) {
        int length = length();
        replaceWithMention(mention, length, length);
        if (withSpace) getMentionsText().append(" ");
        setSelection(length());
    }

    private int replaceWithMention(Mentionable mention, int start, int end) {
        MentionsEditable text = getMentionsText();
        String mentionText = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL);
        if (mentionText == null) mentionText = "";
        isEditingMentions = true;
        text.replace(start, end, mentionText);
        text.setSpan(new MentionSpan(mention), start, start + mentionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        isEditingMentions = false;
        lastQueryToken = null;
        return start + mentionText.length();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        reportQuery();
    }

    /**
     * Reports the query word at the cursor when it differs from the last one reported, or hides
     * the suggestions when the cursor is not at a query.
     */
    private void reportQuery() {
        if (tokenizer == null || queryTokenReceiver == null || isEditingMentions) return;
        QueryToken token = currentQueryToken();
        if (token == null) {
            lastQueryToken = null;
            if (suggestionsVisibilityManager != null && suggestionsVisibilityManager.isDisplayingSuggestions()) {
                suggestionsVisibilityManager.displaySuggestions(false);
            }
        } else if (!token.equals(lastQueryToken)) {
            lastQueryToken = token;
            queryTokenReceiver.onQueryReceived(token);
        }
    }

    private QueryToken currentQueryToken() {
        int cursor = getSelectionStart();
        if (cursor < 0 || cursor != getSelectionEnd()) return null;
        Editable text = getText();
        if (text == null) return null;
        int start = tokenizer.findTokenStart(text, cursor);
        // Words that are (or touch) an inserted mention are not queries.
        if (text.getSpans(start, cursor, MentionSpan.class).length > 0) return null;
        return tokenizer.getQueryToken(text, start, cursor);
    }

    private class MentionWatcher implements TextWatcher {

        /**
         * Notes the mentions this edit reaches into: those overlapping a deletion or replacement,
         * and those an insertion lands inside.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (isEditingMentions || !(s instanceof Spanned)) return;
            Spanned text = (Spanned) s;
            int end = start + count;
            for (MentionSpan span : text.getSpans(start, end, MentionSpan.class)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                boolean touched = count > 0 ? spanStart < end && spanEnd > start : spanStart < start && spanEnd > start;
                if (!touched) continue;
                touchedMentions.add(span);
                if (count > 0 && after == 0 && span.getMention().getDeleteStyle() == Mentionable.MentionDeleteStyle.FULL_DELETE) {
                    mentionsToDelete.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * A touched mention whose text is still whole stays. Otherwise a FULL_DELETE deletion
         * removes what is left of it, and any other edit keeps the text but drops the mention.
         */
        @Override
        public void afterTextChanged(Editable text) {
            if (isEditingMentions) return;
            if (!touchedMentions.isEmpty()) {
                isEditingMentions = true;
                for (MentionSpan span : touchedMentions) {
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    if (spanStart < 0) continue;
                    String shown = text.subSequence(spanStart, spanEnd).toString();
                    if (shown.equals(span.getMention().getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL))) continue;
                    text.removeSpan(span);
                    if (mentionsToDelete.contains(span) && spanEnd > spanStart) text.delete(spanStart, spanEnd);
                }
                touchedMentions.clear();
                mentionsToDelete.clear();
                isEditingMentions = false;
            }
            reportQuery();
        }
    }
}
