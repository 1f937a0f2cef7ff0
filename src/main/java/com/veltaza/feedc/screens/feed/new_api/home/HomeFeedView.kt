/*
 * Defines the screen callbacks that HomeFeedPresenter calls for feed setup, per-feed badges, draft
 * prompts and resuming posting, on top of BaseView's loader and error methods.
 */
package com.veltaza.feedc.screens.feed.new_api.home

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedType

interface HomeFeedView : BaseView {

    fun initFeed()

    fun showBadge(feedType: FeedType)

    fun hideBadge(feedType: FeedType)

    fun showDraftedPostSnackBar(postModel: PostModel)

    fun continuePosting(post: PostModel)

    fun scrollUpAndRefresh()

}
