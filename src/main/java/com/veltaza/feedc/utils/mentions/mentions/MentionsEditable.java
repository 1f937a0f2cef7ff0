package com.veltaza.feedc.utils.mentions.mentions;

import android.text.SpannableStringBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * The editable text of a MentionsEditText: ordinary text plus the MentionSpans of the mentions
 * inserted into it.
 */
public class MentionsEditable extends SpannableStringBuilder {

    public MentionsEditable(CharSequence text) {
        super(text);
    }

    /**
     * Every mention span in the text, in no particular order.
     */
    public List<MentionSpan> getMentionSpans() {
        return Arrays.asList(getSpans(0, length(), MentionSpan.class));
    }
}
