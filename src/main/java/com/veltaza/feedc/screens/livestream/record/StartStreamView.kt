/*
 * Callbacks the presenter calls on the main thread: starting and stopping the stream, the stopped
 * state and whether publishing is allowed, posting or cancelling the preview, socket status and
 * chat messages.
 */
package com.veltaza.feedc.screens.livestream.record

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.models.StreamStatus

interface StartStreamView : BaseView {

    fun startPostingStream(stream: StreamPreview)

    fun startStream(streamUrl: String)

    fun stopStream()

    fun showStoppedStream(allowPublishStream: Boolean)

    fun cancelStreamPublishing()

    fun updateStreamStatus(streamStatus: StreamStatus)

    fun addMessage(message: StreamMessage)
}
