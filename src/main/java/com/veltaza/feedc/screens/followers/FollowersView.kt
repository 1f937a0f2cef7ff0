/*
 * Screen contract that the presenter feeds with per-tab rows, paging state, and the follower and
 * following header counts.
 */
package com.veltaza.feedc.screens.followers

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Suggestion

interface FollowersView : BaseView{
    fun initPager()

    fun setPaginationParams(tab: Int, pageToken: String?, hasMore: Boolean)

    fun addSuggestions(tab: Int, filteredUsers: List<Suggestion>)

    fun updateHeadersCount(followersCount: Int, followingCount: Int)

}
