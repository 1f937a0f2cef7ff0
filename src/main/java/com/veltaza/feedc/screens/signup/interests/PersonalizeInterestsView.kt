package com.veltaza.feedc.screens.signup.interests

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Interest
import com.veltaza.feedc.models.Suggestion

/**
 * Personalize interests view
 */
interface PersonalizeInterestsView : BaseView {

    /**
     * Set categories to adapter
     */
    fun setCategories(list: List<Interest>)

    /**
     * User can skip interests selection
     */
    fun skip()

    /**
     * Navigate user to suggested people screen
     */
    fun navigateToSuggestedPeople(interestIDs: List<String>, suggestions: List<Suggestion>, pageToken: String?, hasMore: Int)

}
