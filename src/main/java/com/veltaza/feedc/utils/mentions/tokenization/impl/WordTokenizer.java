package com.veltaza.feedc.utils.mentions.tokenization.impl;

import com.veltaza.feedc.utils.mentions.tokenization.QueryToken;

/**
 * Splits text into words at whitespace and finds the query word ending at the cursor. For
 * "hi @ann|" (| is the cursor) with explicit chars "@" the token is "@ann", explicit, with the
 * keywords "ann"; for "see #ne|" it is "#ne", implicit.
 */
public class WordTokenizer {

    private final WordTokenizerConfig config;

    public WordTokenizer(WordTokenizerConfig config) {
        this.config = config;
    }

    public boolean isExplicitChar(char c) {
        return config.explicitChars.indexOf(c) >= 0;
    }

    private int wordStart(CharSequence text, int position) {
        int start = position;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
        return start;
    }

    private boolean startsExplicit(CharSequence text, int start, int cursor) {
        return start < cursor && isExplicitChar(text.charAt(start));
    }

    /**
     * Start of the word that ends at cursor. An explicit query may reach back over up to
     * maxNumKeywords - 1 earlier words to the explicit character that began it.
     */
    public int findTokenStart(CharSequence text, int cursor) {
        int start = wordStart(text, cursor);
        int candidate = start;
        for (int words = 1; words < config.maxNumKeywords && candidate > 0 && !startsExplicit(text, candidate, cursor); words++) {
            candidate = wordStart(text, candidate - 1);
            if (startsExplicit(text, candidate, cursor)) return candidate;
        }
        return start;
    }

    /**
     * The query between start and cursor, or null when there is none there: an empty word or an
     * implicit word shorter than the threshold.
     */
    public QueryToken getQueryToken(CharSequence text, int start, int cursor) {
        if (start < 0 || cursor <= start || cursor > text.length()) return null;
        String tokenString = text.subSequence(start, cursor).toString();
        boolean explicit = isExplicitChar(tokenString.charAt(0));
        if (explicit) {
            return new QueryToken(tokenString, tokenString.substring(1), true);
        }
        if (tokenString.length() < config.threshold) return null;
        return new QueryToken(tokenString, tokenString, false);
    }
}
