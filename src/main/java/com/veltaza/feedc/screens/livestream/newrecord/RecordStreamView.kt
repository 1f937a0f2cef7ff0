/*
 * Declares the calls a presenter makes on the stream recording screen: starting, stopping and
 * cancelling a stream, updating its status, handling hashtags, chat messages and input, and
 * showing overlay messages or a lost connection.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamStatus

interface RecordStreamView : BaseView {
    fun cancelStreamPublishing()
    fun initPlayer(url: String?)
    fun startStream(streamUrl: String)
    fun isStreaming(): Boolean
    fun addHashtag(tag: HashtagMention)
    fun showStreamMessage(message: String, buttonsVisible: Boolean)
    fun hideStreamMessage()
    fun updateStreamStatus(streamStatus: StreamStatus)
    fun showStoppedStream(publishAllowed: Boolean)
    fun stopStream()
    fun addMessage(message: StreamMessage)
    fun clearInput()
    fun showLostConnection()
}
