/*
 * Callbacks reporting the draft count, a request to create a post, and a draft picked to continue
 * posting with.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.PostModel

interface DraftListScreenListener {

    fun receivedDraftListCount(draftListCount: Int)

    fun onCreatePostClicked()

    fun continuePostingWithDraftPost(postModel: PostModel)
}
