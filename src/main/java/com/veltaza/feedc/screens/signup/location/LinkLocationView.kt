/*
 * Contract the presenter uses to move signup forward to suggestions or interests, or to leave it
 * through skip.
 */
package com.veltaza.feedc.screens.signup.location

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Interest
import com.veltaza.feedc.models.Suggestion

interface LinkLocationView : BaseView {
    fun navigateNext()
    fun navigateToInterests(list: List<Interest>)
    fun navigateToSuggestedPeople(interestIDs: List<String>, suggestions: List<Suggestion>, pageToken: String?, hasMore: Int)
    fun skip()
}
