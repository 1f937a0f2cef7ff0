/*
 * Callbacks the live-stream presenter uses to fill the list and toggle its empty state.
 */
package com.veltaza.feedc.screens.search.livestreams

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Stream

interface SearchStreamsView : BaseView {
    fun addStreams(list: List<Stream>)
    fun addEmptyView()
    fun showEmptyState()
    fun hideEmptyState()
}
