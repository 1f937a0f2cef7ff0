/*
 * Routes a clicked link to one of three optional callbacks. YouTube URLs go first, when their
 * listener is set. Next come URLs that NetworkManager.isFeedcDeepLink accepts, which are split
 * into a PushOpenType and an id. Every other link goes to the generic callback together with its
 * title. A null link does nothing.
 */
package com.veltaza.feedc.screens.feed.halper

import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.NetworkManager
import java.util.regex.Pattern

class LinkClickManager(
        private val onYoutubeLinkClickListener: ((url: String) -> Unit)? = null,
        private val onFeedcLinkClickListener: ((type: PushOpenType, id: String) -> Unit)? = null,
        private val onLinkClickListener: ((url: String, title: String) -> Unit)? = null
) {

    companion object {
        const val YOUTUBE_LINK_PATTERN = "^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu.be))(\\/(?:[\\w\\-]+\\?v=|embed\\/|v\\/)?)([\\w\\-]+)(\\S+)?\$"
    }

    /**
     * The pattern is compiled on each call, and matches() requires the whole string to match, not
     * just a part of it.
     */
    private fun isYoutubeLink(link: String): Boolean =
            Pattern
                    .compile(YOUTUBE_LINK_PATTERN)
                    .matcher(link)
                    .matches()

    fun handleClick(link: String?, title: String) {
        link?.let { url ->
            if (isYoutubeLink(url)) {
                onYoutubeLinkClickListener?.let {
                    it(url)
                    // This non-local return leaves handleClick. If the YouTube listener is null, a
                    // YouTube URL falls through to the later checks.
                    return
                }
            }
            if (NetworkManager.isFeedcDeepLink(url) && onFeedcLinkClickListener != null) {
                val splits = url.split('/')
                // For ".../post/42?ref=x", the id is "42" and the type looks up the constant named
                // POST. valueOf throws if that segment names no constant.
                val id = splits.last().substringBefore('?')
                val type = PushOpenType.valueOf(splits[splits.size - 2].uppercase())
                onFeedcLinkClickListener?.invoke(type, id)
            } else {
                onLinkClickListener?.let {
                    it(url, title)
                }
            }
        }
    }
}
