/*
 * Callbacks the tags presenter uses to show a chosen tag or return one to the suggestions.
 */
package com.veltaza.feedc.screens.posting.hashtags

import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.screens.autocomplete.AutoCompleteView

interface PostingTagsView : AutoCompleteView {
    fun addTag(tag: HashtagMention)
    fun addTagToSuggestedList(tag: HashtagMention)
}
