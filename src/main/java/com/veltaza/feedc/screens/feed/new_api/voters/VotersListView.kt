/*
 * Presenter-to-screen callbacks carrying the vote count, each page of voters and the paging state.
 */
package com.veltaza.feedc.screens.feed.new_api.voters

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.UserModel

interface VotersListView : BaseView {
    fun setVotesCount(count: Int)
    fun addVoters(voters: List<UserModel>)
    fun setPaginationPArams(pageToken: String?, hasMore: Boolean)
}
