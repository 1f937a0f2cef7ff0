package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.FeedCell

/**
 * Reports a weather location tap; isCurrentLocation is true when callers leave it out.
 */
interface OnWeatherWidgetClickListener {
    fun onWeatherLocationClicked(currentFeedCell: FeedCell, isCurrentLocation:Boolean = true)
}
