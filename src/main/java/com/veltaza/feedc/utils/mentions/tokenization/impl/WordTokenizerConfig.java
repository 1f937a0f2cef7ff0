package com.veltaza.feedc.utils.mentions.tokenization.impl;

/**
 * Settings of a WordTokenizer:
 * explicitChars - characters that start an explicit query when they begin a word ("@");
 * threshold - the shortest word that makes an implicit query (0 or 1: any word);
 * maxNumKeywords - how many words an explicit query may span (below 2: one word).
 */
public class WordTokenizerConfig {

    final String explicitChars;
    final int threshold;
    final int maxNumKeywords;

    private WordTokenizerConfig(String explicitChars, int threshold, int maxNumKeywords) {
        this.explicitChars = explicitChars;
        this.threshold = threshold;
        this.maxNumKeywords = maxNumKeywords;
    }

    public static class Builder {
        private String explicitChars = "@";
        private int threshold = 0;
        private int maxNumKeywords = 1;

        public Builder setExplicitChars(String explicitChars) {
            this.explicitChars = explicitChars;
            return this;
        }

        public Builder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setMaxNumKeywords(int maxNumKeywords) {
            this.maxNumKeywords = maxNumKeywords;
            return this;
        }

        public WordTokenizerConfig build() {
            return new WordTokenizerConfig(explicitChars, threshold, maxNumKeywords);
        }
    }
}
