package com.veltaza.feedc.utils.mentions.mentions;

import android.os.Parcelable;

/**
 * Something that can be inserted into a MentionsEditText as a mention (a user, a place or a
 * hashtag). The text the mention shows comes from getTextForDisplayMode.
 */
public interface Mentionable extends Parcelable {

    /**
     * How much of the mention is shown in the text field. FULL shows the whole display text.
     */
    enum MentionDisplayMode {
        FULL
    }

    /**
     * What a deletion touching the mention does. FULL_DELETE removes the whole mention text at
     * once, so a mention is never left half typed.
     */
    enum MentionDeleteStyle {
        FULL_DELETE
    }

    int getSuggestibleId();

    String getSuggestiblePrimaryText();

    String getTextForDisplayMode(MentionDisplayMode mode);

    MentionDeleteStyle getDeleteStyle();
}
