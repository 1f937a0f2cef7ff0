package com.veltaza.feedc.utils.mentions.interfaces;

/**
 * Shows or hides the suggestions list of a MentionsEditText. The field hides it through this
 * interface as soon as the cursor leaves a query.
 */
public interface SuggestionsVisibilityManager {

    void displaySuggestions(boolean display);

    boolean isDisplayingSuggestions();
}
