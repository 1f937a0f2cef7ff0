package com.veltaza.feedc.utils.mentions.tokenization;

/**
 * The word being typed at the cursor. tokenString is the word as typed ("@ann", "#news"); for an
 * explicit query (one started by an explicit character such as '@') keywords is the word without
 * that character ("ann"), otherwise it equals tokenString.
 */
public class QueryToken {

    private final String tokenString;
    private final String keywords;
    private final boolean explicit;

    public QueryToken(String tokenString, String keywords, boolean explicit) {
        this.tokenString = tokenString;
        this.keywords = keywords;
        this.explicit = explicit;
    }

    public String getTokenString() {
        return tokenString;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean isExplicit() {
        return explicit;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof QueryToken)) return false;
        QueryToken token = (QueryToken) other;
        return explicit == token.explicit && tokenString.equals(token.tokenString) && keywords.equals(token.keywords);
    }

    @Override
    public int hashCode() {
        return tokenString.hashCode();
    }
}
