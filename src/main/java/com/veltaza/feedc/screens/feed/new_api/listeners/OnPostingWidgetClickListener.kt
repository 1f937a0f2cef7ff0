package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.enums.PostingType

/**
 * Single callback reporting which posting preset type was picked in a posting widget.
 */
interface OnPostingWidgetClickListener {
    fun onPostingPresetClicked(preset: PostingType)
}
