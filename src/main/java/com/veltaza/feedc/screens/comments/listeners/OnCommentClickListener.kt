/*
 * Callbacks that a comment list sends to its host. They cover paging of comments and replies, and
 * taps on tags, media, links, users and controls inside a comment. They also report when a cell is
 * removed and ask the host to refresh the comment count.
 */
package com.veltaza.feedc.screens.comments.listeners

import android.view.View
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostUserModel

interface OnCommentClickListener {
    fun onCommentLoadMore(nextPageIndex: Int)
    /**
     * Reply paging is scoped by the parent comment's ID, which may be null.
     */
    fun onCommentLoadReplies(nextPageIndex: Int, parentID: String?)
    fun onCommentHashtagClicked(hashtag: String?)
    fun onCommentMediaClicked(links: List<PostLink>, position: Int, itemView: View?)
    fun onCommentLinkClicked(url: String?, title: String?)
    fun onCommentUserNameClicked(userModel: PostUserModel?)
    fun onCommentAvatarClicked(userModel: PostUserModel?)
    fun onCommentUsertagClicked(userID: Long?)
    fun onCommentTranslateClicked(comment: Comment?)
    fun onCommentOptionsClicked(comment: Comment?, position: Int)
    fun onCommentUnVoteClicked(comment: Comment?)
    fun onCommentPlaceTagClicked(placeID: String?)
    fun onCommentVoteClicked(comment: Comment?, type: String?)
    fun onCommentReplyClicked(comment: Comment?)
    /**
     * This is the only callback here that takes a CommentCell instead of a Comment, and the cell
     * is never null.
     */
    fun onCommentCellRemove(cell: CommentCell)
    fun requestCommentCount()
}
