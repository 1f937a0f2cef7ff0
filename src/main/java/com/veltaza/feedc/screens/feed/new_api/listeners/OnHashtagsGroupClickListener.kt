/*
 * Single callback for a tap on one hashtag in a hashtag group.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

interface OnHashtagsGroupClickListener {
    fun onHashtagClicked(hashtag: String)
}
