/*
 * Adds empty-result controls to the base feed view for the video gallery.
 */
package com.veltaza.feedc.screens.feed.new_api.videos

import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface VideoGalleryView : BaseFeedView {
    fun setEmptyMessage(text: String)
    fun showEmptyState()
    fun hideEmptyState()
    fun addEmptyView()
}
