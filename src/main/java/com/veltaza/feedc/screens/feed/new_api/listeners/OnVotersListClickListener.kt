package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.UserModel

/**
 * Callbacks for a voters list: tapping a voter or that voter's follow button.
 */
interface OnVotersListClickListener {
    fun onVotersListVoterClicked(user: UserModel?)
    fun onVotersListFollowClicked(user: UserModel?)
}
