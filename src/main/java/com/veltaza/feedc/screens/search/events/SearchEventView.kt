package com.veltaza.feedc.screens.search.events

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Attachment

interface SearchEventView: BaseView {
    fun showEmptyEvents()
    fun hideEmptyEvents()
    /**
     * Receives the events to show together with the accompanying result text.
     */
    fun handleResult(events: List<Attachment>, resultText: String)
}
