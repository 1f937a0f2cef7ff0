/*
 * Callbacks the presenter uses to append suggestions, update pagination and leave.
 */
package com.veltaza.feedc.screens.signup.followers

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Suggestion

interface PersonalizeFollowersView : BaseView {
    fun addSuggestions(list: List<Suggestion>)
    fun setPaginationParams(pageToken: String?, hasMore: Int)
    fun skip()
}
