/*
 * Callbacks for a poll widget: opening the full list or picking one poll.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.WidgetPollModel

interface OnPollWidgetClickListener {
    fun onPollWidgetSeeMoreClicked()
    fun onPollClicked(pollModel: WidgetPollModel)
}
