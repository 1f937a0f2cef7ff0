/*
 * Declares the view contract a feed screen implements on top of BaseView. A presenter drives it to
 * report pagination state, open posts, hashtags, places, users, links and video, remove or hide
 * posts, show post options and snackbars, and fill the list with cells, widgets and streams.
 */
package com.veltaza.feedc.screens.feed.new_api.base

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.enums.PostViewOpenMode

interface BaseFeedView : BaseView {

    fun setPaginationParams(hasMore: Boolean, pageIndex: Int)

    fun navigateToEditPost(postID: String?)

    fun deletePost(postID: String)

    /**
     * Only text and action lack defaults, and action may itself be null, so a caller can pass just
     * those two; subtitle and actionText then default to null, and iconResID and durationMs to 0.
     */
    fun showBottomSnackBarWithAction(
        text: CharSequence,
        subtitle: CharSequence? = null,
        actionText: CharSequence? = null,
        iconResID: Int = 0,
        durationMs: Int = 0,
        action: (() -> Unit)?
    )

    fun hideUserPosts(post: PostModel?)

    fun scrollUp()

    fun showPostOptions(it: MutableList<String>, postModel: PostModel?)

    /**
     * With mode defaulting to PostViewOpenMode.NONE and post to null, a caller holding only an ID
     * can open the post view.
     */
    fun navigateToPostView(postID: String?, mode: PostViewOpenMode = PostViewOpenMode.NONE, post: PostModel? = null)

    fun navigateToHashtagFeed(hashtag: String?)

    fun navigateToVideoGallery(postID: String?, media: PostLink?)

    fun navigateToLink(linkUrl: String?, title: String?, post: PostModel? = null)

    fun navigateToPlaceFeed(id: String?)

    fun navigateToUserFeed(id: Long?)

    fun clearPosts()

    /**
     * Unlike addFeedCells, this takes an explicit startPosition for where the single cell goes.
     */
    fun addCell(cell: FeedCell, startPosition: Int)

    fun addPollWidget(postWrapper: FeedCell)

    fun addTrendingHashtagWidget(postWrapper: FeedCell)

    fun setStreams(streams: List<Stream>)

    fun tryToShowEnableNotifications()

    fun addFeedCells(feedCells: List<FeedCell>)
}
