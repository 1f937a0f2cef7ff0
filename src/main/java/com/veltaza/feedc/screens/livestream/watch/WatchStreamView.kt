/*
 * Contract for the watch-stream screen, with calls for player setup, stream details, view and vote
 * counts, a status layout, adding chat messages singly or in batches, clearing input, showing a
 * user and live state.
 */
package com.veltaza.feedc.screens.livestream.watch

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.UserModel

interface WatchStreamView: BaseView {
    fun initPlayer()

    fun setViewsCount(count: Int)
    fun setStreamInfo(stream: Stream?)
    fun updateVotesCount(stream: Stream?)

    fun showStatusLayout(status: String?)
    fun hideStatusLayout()

    fun addNewMessage(message: StreamMessage?)

    fun addNewMessages(messages: List<StreamMessage>)

    fun clearInput()

    fun showUser(user: UserModel)

    fun updateLiveState(isLive: Boolean)
}
