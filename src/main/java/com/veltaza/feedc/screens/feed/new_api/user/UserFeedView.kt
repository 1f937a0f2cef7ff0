/*
 * Extends the base feed view with the calls a presenter uses to show a user's profile and follow
 * state, open a chat, settings or options, and report a missing profile.
 */
package com.veltaza.feedc.screens.feed.new_api.user

import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface UserFeedView : BaseFeedView {
    fun setUserProperties(userModel: UserModel?)
    fun setUserProfile(userModel: UserModel?)
    fun navigateToChat(chatId: Long?)
    fun showUserProfileIsNotExist(errorMessage: String)
    fun showUserOptions(userModel: UserModel?, options: List<String?>)
    fun refreshFeed()
    fun navigateToSettings()
    fun updateUserProfileFollowState(userModel: UserModel?)
}
