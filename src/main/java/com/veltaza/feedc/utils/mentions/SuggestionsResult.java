package com.veltaza.feedc.utils.mentions;

import com.veltaza.feedc.utils.mentions.mentions.Mentionable;
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken;

import java.util.List;

/**
 * The suggestions found for one query. The query token may be null when the results were not
 * asked for by a token (hashtag searches).
 */
public class SuggestionsResult {

    private final QueryToken queryToken;
    private final List<? extends Mentionable> suggestions;

    public SuggestionsResult(QueryToken queryToken, List<? extends Mentionable> suggestions) {
        this.queryToken = queryToken;
        this.suggestions = suggestions;
    }

    public QueryToken getQueryToken() {
        return queryToken;
    }

    public List<? extends Mentionable> getSuggestions() {
        return suggestions;
    }
}
