package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.Stream

/**
 * Callbacks for a stream group; a tapped stream arrives together with the whole list it belongs
 * to.
 */
interface OnStreamGroupClickListener {
    fun onStreamClicked(stream: Stream, streams: List<Stream>)
    fun onGoLiveClicked()
    fun onExploreLivesClicked()
}
