/*
 * Callbacks for a comment widget: a plain tap, a vote with a fade flag, and sharing a post that
 * may be null.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.PostModel

interface OnCommentWidgetClickListener {
    fun onCommentWidgetClicked()
    fun onCommentWidgetVoteClicked(post: PostModel?, withFade: Boolean)
    fun onCommentWidgetShareClicked(post: PostModel?)
}
