/*
 * These are the callbacks the draft presenter needs beyond BaseFeedView: continuing a draft, the
 * draft count and the empty-state toggles.
 */
package com.veltaza.feedc.screens.feed.new_api.drafts

import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface DraftListView : BaseFeedView {

    fun continuePosting(post: PostModel)

    fun showDraftListCount(count: Int)

    fun showEmptyState()

    fun hideEmptyState()
}
