/*
 * Receives taps on feed attachments; FeedLinkViewHolder passes the full attachment list, the
 * tapped index and its item view, while FeedMoreMediaViewHolder passes only the post ID.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

import android.view.View

import com.veltaza.feedc.models.PostLink

interface OnFeedAttachmentClickListener {

    fun onFeedMediaAttachmentClicked(attachments: List<PostLink>, position: Int, postID: String?, itemView: View? = null)

    fun onFeedMoreAttachmentClicked(postID: String?)

}
