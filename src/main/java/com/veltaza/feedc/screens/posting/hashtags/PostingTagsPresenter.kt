/*
 * Keeps the hashtags chosen for a post and mirrors each change to the view. Adding puts a new tag
 * at the front of the list, and removing hands the tag back to the suggestions.
 */
package com.veltaza.feedc.screens.posting.hashtags

import android.content.Context
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.screens.autocomplete.AutoCompletePresenter
import com.veltaza.feedc.screens.autocomplete.AutoCompleteView

class PostingTagsPresenter(context: Context, private val tagsView: PostingTagsView) : AutoCompletePresenter(context, tagsView) {
    var selectedTags = mutableListOf<HashtagMention>()

    fun addTag(tag: HashtagMention) {
        // Tags are matched by id, so a tag whose id is already chosen is ignored.
        if (!selectedTags.map { it.id }.contains(tag.id)) {
            selectedTags.add(0, tag)
            tagsView.addTag(tag)
        }
    }

    fun removeTag(tag: HashtagMention) {
        val found = selectedTags.firstOrNull { it.id == tag.id }
        if (found != null) {
            selectedTags.remove(found)
            tagsView.addTagToSuggestedList(found)
        }
    }
}
