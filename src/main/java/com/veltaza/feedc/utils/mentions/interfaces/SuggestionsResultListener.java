package com.veltaza.feedc.utils.mentions.interfaces;

import com.veltaza.feedc.utils.mentions.SuggestionsResult;

/**
 * Receives the suggestions found for a query; bucket names the source they came from.
 */
public interface SuggestionsResultListener {

    void onReceiveSuggestionsResult(SuggestionsResult result, String bucket);
}
