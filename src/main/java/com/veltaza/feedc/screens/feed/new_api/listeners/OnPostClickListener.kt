/*
 * Callbacks for the tappable parts of a feed post card; most pass the post model, which may be
 * null, so the implementer decides what to open.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

import com.veltaza.feedc.models.PostModel

interface OnPostClickListener {
    fun onPostUserClicked(post: PostModel?)
    fun onPostLocationClicked(post: PostModel?)
    fun onPostVoteClicked(post: PostModel?, withFade: Boolean)
    fun onPostShareClicked(post: PostModel?)
    fun onPostCommentsClicked(post: PostModel?)
    fun onPostPollVote(post: PostModel?, pollItemId: String?, pollId: String?)
    fun onPostClicked(post: PostModel?)
    fun onPostBookmarkedClicked(post: PostModel?)
    /**
     * Unlike the other callbacks, this one receives only the user ID and the current follow state,
     * not the post.
     */
    fun onPostUserFollowClicked(userId: Long, isFollowed: Boolean)
    fun onOptionsClicked(post:PostModel?)
}
