/*
 * Declares the calls a post-details screen must answer so the code driving it can push the post,
 * pages of comments, replies, comment edits and translations, picked images, videos and links, and
 * errors. It can also ask the screen to open the gallery or camera, clear the input, or navigate
 * back. Extending BaseFeedView adds the shared feed-view calls.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface PostDetailsView : BaseFeedView {
    fun addCommentList(commentList: MutableList<Comment>, nextPageIndex: Int)

    /**
     * isLikeClicked defaults to false, so a plain refresh of the post may omit it.
     */
    fun setPostDetails(postDetail: PostModel, isLikeClicked: Boolean = false)
    fun updateCommentCount(commentCount: Int)
    fun navigateBack()
    fun updateComment(commentId: String?, newComment: String?)
    fun updateCommentTranslation(comment: Comment)
    fun openGallery()
    fun openCamera()
    fun addImage(file: GalleryFile?)
    fun addComment(commentItem: Comment)
    fun addReplies(comments: MutableList<Comment>, parentId: String?, index: Int)
    fun showCommentOptions(options: MutableList<String>, comment: Comment?)
    fun showPostDetailsError(msg: String)
    fun clearCommentInput(isClearId: Boolean = true)
    fun addVideo(file: GalleryFile?, isQualityOptionsSelected: Boolean)
    fun addAttachment(attachment: PostLink)
    fun showCreateAttachments()
    fun hideCreateAttachments(isGifAttachment: Boolean)
}
