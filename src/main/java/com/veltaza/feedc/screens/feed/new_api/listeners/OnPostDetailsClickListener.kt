/*
 * Callbacks from a post details view, covering the author and tagged users, places, polls,
 * following, location, attachments, hashtags and links. The post and string arguments are
 * nullable, so implementers must handle missing values.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

import android.view.View

import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel

interface OnPostDetailsClickListener {
    fun onPostDetailsUserClicked(post: PostModel?)
    /**
     * Overload of the callback above that also carries a tagged user string, so one interface
     * covers both kinds of user tap.
     */
    fun onPostDetailsUserClicked(post: PostModel?, taggedUser: String?)
    fun onPostDetailsPlaceClicked(post: PostModel?, placeId: String?)
    fun onPostDetailsPollVote(post: PostModel?, pollItemId: String?, pollId: String?)
    fun onPostDetailsFollowUserClicked(post: PostModel?, isFollowed: Boolean)
    fun onPostDetailsLocationClicked(post: PostModel?)
    /**
     * Follows the feed media callback's list-and-index form, but has no post ID.
     */
    fun onPostDetailsAttachmentClicked(attachments: List<PostLink>, position: Int, view: View?)
    fun onPostDetailsHashtagClicked(post: PostModel?, hashtag: String?)
    fun onPostDetailLinkClicked(post: PostModel?, link: String?, action: String?)
}
