package com.veltaza.feedc.utils.mentions.tokenization.interfaces;

import com.veltaza.feedc.utils.mentions.tokenization.QueryToken;

import java.util.List;

/**
 * Told about the query under the cursor of a MentionsEditText. It returns the names of the buckets
 * it will answer from; the answers themselves arrive later.
 */
public interface QueryTokenReceiver {

    List<String> onQueryReceived(QueryToken queryToken);
}
