/*
 * Picks similar-video loading or the general video feed for the gallery.
 */
package com.veltaza.feedc.screens.feed.new_api.videos

enum class VideoGalleryMode {
    VIDEOS,
    SEARCH
}
