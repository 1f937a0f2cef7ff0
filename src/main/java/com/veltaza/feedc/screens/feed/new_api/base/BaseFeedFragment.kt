/*
 * Base fragment for feed screens that turns the adapter, list view and presenter into one feed.
 * Feed view callbacks from the presenter change the adapter, while user clicks on posts,
 * attachments, streams and widgets go either to presenter actions or to NavigationManager screens.
 * EventBus events posted from elsewhere update the same adapter in place. The fragment registers
 * with EventBus in onAttach and unregisters in onDetach, and owns the adapter only until
 * onDestroyView. Because of that, every adapter call uses a safe call and does nothing once the
 * view is gone.
 */
package com.veltaza.feedc.screens.feed.new_api.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.BlockUserEvent
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.eventbus.PostUpvotedEvent
import com.veltaza.feedc.eventbus.RemovePostEvent
import com.veltaza.feedc.eventbus.SavePostEvent
import com.veltaza.feedc.eventbus.SeenPostEvent
import com.veltaza.feedc.eventbus.UpdateStreamStatsEvent
import com.veltaza.feedc.extensions.autoScrollToPosition
import com.veltaza.feedc.extensions.showSnackBarWithAction
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.WidgetPollModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.models.enums.ReportScreenType
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.screens.feed.halper.LinkClickManager
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnHashtagsGroupClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPollWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnStreamGroupClickListener
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.screens.reporting.ReportingActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseFeedFragment <T : BaseActivity<*>, P : BaseFeedPresenter<*>> : BaseFragment<T, P>(), BaseFeedView, OnPostClickListener, OnFeedAttachmentClickListener, OnStreamGroupClickListener, OnPollWidgetClickListener, OnHashtagsGroupClickListener {

    /**
     * Subclasses create and assign the adapter. onDestroyView clears it to null, so events that
     * arrive after the view is destroyed still reach this fragment but change nothing.
     */
    var adapter: BaseFeedAdapter? = null
        protected set

    abstract  fun getFeedListView() : RecyclerView?
    @get:JvmName("feedListViewProperty") val feedListView: RecyclerView? get() = getFeedListView()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered for the whole attach-to-detach span, which is longer than the view's life.
        // This is why every subscriber below goes through the nullable adapter.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // Playback is stopped while the adapter is still reachable. After this line the reference
        // is dropped and the RecyclerView is detached from it before super tears the view down.
        adapter?.changeAudioState(true)
        adapter?.stopVideo()
        adapter = null
        getFeedListView()?.adapter = null
        super.onDestroyView()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        // Each time the fragment becomes visible, open analytics are sent again and video playback
        // is resumed.
        presenter?.sendFeedOpenAnalytics()

        adapter?.tryToPlayVideo()
        adapter?.changeAudioState(true)
    }

    override fun onFragmentHidden() {
        adapter?.changeAudioState(true)
        adapter?.stopVideo()

        // Any stream socket connection left active is closed when the feed is hidden, so live
        // stream stats stop arriving for an off-screen feed.
        val streamID = SocketManager.getActiveStreamID()
        streamID?.let { SocketManager.streamDisConnect(it) }

        super.onFragmentHidden()
    }


    //region - Feed View Listener

    override fun showBottomSnackBarWithAction(
        text: CharSequence,
        subtitle: CharSequence?,
        actionText: CharSequence?,
        iconResID: Int,
        durationMs: Int,
        action : (() -> Unit)?
    ) {
        // The two zeros fill fixed positional parameters of the extension, which this view
        // interface does not expose.
        parentActivity?.showSnackBarWithAction(view, text, subtitle, actionText, iconResID, 0, 0, durationMs, action)
    }

    override fun clearPosts() {
        adapter?.clear()
    }

    override fun addPollWidget(pollWidget: FeedCell) {
        adapter?.addPollWidget(pollWidget)
    }

    override fun addTrendingHashtagWidget(hashtagWidget: FeedCell) {
        adapter?.addTrendingHashtags(hashtagWidget)
    }

    override fun scrollUp() {
        getFeedListView()?.autoScrollToPosition(0)
    }

    override fun addFeedCells(cells: List<FeedCell>) {
        adapter?.addFeedCells(cells)
    }

    override fun addCell(cell: FeedCell, startPosition: Int) {
        adapter?.add(cell, startPosition)
    }

    //endregion

    //region - Post Listeners
    override fun onPostClicked(post: PostModel?) {
        // The mode argument is left out, so the interface's default open mode is used.
        navigateToPostView(post?.id, post = post)
    }

    override fun onPostBookmarkedClicked(post: PostModel?) {
        // A null post takes the else branch, so savePost receives null.
        if (post != null && post.isBookmarked) {
            presenter?.unSavePost(post)
        } else {
            presenter?.savePost(post)
        }
    }

    override fun onPostCommentsClicked(post: PostModel?) {
        navigateToPostView(post?.id, PostViewOpenMode.COMMENTS, post)
    }

    override fun onPostVoteClicked(post: PostModel?, vote: Boolean) {
        if (vote) {
            // Only an upvote offers the enable-notifications dialog. Removing an upvote never
            // shows it.
            presenter?.upvotePost(post)
            tryToShowEnableNotifications()
        } else {
            presenter?.removeUpvotePost(post)
        }
    }

    override fun tryToShowEnableNotifications() {
        DialogsManager.showEnableNotificationDialogIfNeed(parentActivity)
    }

    override fun onOptionsClicked(post: PostModel?) {
        presenter?.handleOptions(post)
    }

    override fun onPostUserClicked(post: PostModel?) {
        // If the post, its user or the userId is null, nothing happens.
        post?.user?.userId?.let { navigateToUserFeed(it) }
    }

    override fun navigateToUserFeed(userID: Long?) {
        parentActivity?.let { NavigationManager.getInstance(it).navigateToUser(userID) }
    }

    override fun onPostLocationClicked(post: PostModel?) {
        navigateToPlaceFeed(post?.location?.placeId)
    }

    override fun onPostShareClicked(post: PostModel?) {
        // The presenter's screen name is passed along with the share URL. If the presenter is
        // null, it is passed as null.
        parentActivity?.let { NavigationManager.getInstance(it).navigateToSharingPopup(post?.shareUrl, ShareType.POST, presenter?.getScreenName() ,post) }
    }

    override fun onPostUserFollowClicked(userID: Long, follow: Boolean) {
        if (follow) {
            presenter?.followUser(userID)
        } else {
            presenter?.unfollowUser(userID)
        }
    }

    override fun navigateToPostView(postID: String?, mode: PostViewOpenMode, post: PostModel?) {
        // The sponsored read impression is sent before any routing, even when the click URL later
        // sends the user to a link instead of the post screen.
        post?.sponsored?.postReadUrl?.let {url ->
            context?.let { context ->
                AnalyticsManager.getInstance(context)?.sendImpressionRequest(url)
            }
        }

        if (post?.sponsored?.clickUrl != null) {
            // A sponsored click URL replaces the post screen completely. It is used as both the
            // URL and the title, and no OPEN interaction analytics are sent on this path.
            navigateToLink(post?.sponsored?.clickUrl, post?.sponsored?.clickUrl)
        } else {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToPostView(postID, mode, post)

                // Open analytics are sent only when an activity is available to navigate from.
                presenter?.sendPostInteractionAnalytics(NewAnalyticsManager.PostInteractionType.OPEN, post)
            }
        }
    }

    override fun onPostPollVote(post: PostModel?, pollItemID: String?, pollID: String?) {
        presenter?.votePoll(post, pollID, pollItemID)
    }

    override fun onFeedMoreAttachmentClicked(postID: String?) {
        // The post is looked up in the adapter by ID. It may be null if the post is no longer
        // listed.
        navigateToPostView(postID, post = adapter?.getPostByID(postID))
    }

    override fun onFeedMediaAttachmentClicked(
        mediaList: List<PostLink>,
        position: Int,
        postID: String?,
        itemView: View?
    ) {
        val post = adapter?.getPostByID(postID)
        // getOrNull guards against a stale position. For example, position 3 in a two-item list
        // gives null, so the click falls through to the post screen.
        val postLink = mediaList.getOrNull(position)

        // The hyperlink event is sent before routing, whatever branch follows. An empty user name
        // is used when the post or its user cannot be found.
        if (postLink != null && postLink.linkType == MediaType.LINK.value) {
            NewAnalyticsManager.sendClickedOnHyperlinkEvent(true, post?.user?.userName ?: "")
        }

        // Sponsored posts take priority, so even a video attachment on a sponsored post opens
        // through navigateToPostView and its sponsored handling.
        if (post?.sponsored != null) {
            navigateToPostView(postID, post = post)
        } else if (postLink != null && postLink.linkType == MediaType.VIDEO.value) {
            navigateToVideoGallery(postID, postLink)
        } else {
            navigateToPostView(postID, post = post)
        }
    }

    override fun navigateToVideoGallery(postID: String?, media: PostLink?) {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToVideoGallery(adapter?.getPostByID(postID), media)
        }
    }

    override fun deletePost(postID: String) {
        adapter?.deletePost(postID)
    }

    override fun showPostOptions(options: MutableList<String>, postModel: PostModel?) {
        parentActivity?.let {activity ->
            DialogsManager.showOptionsBottomSheet(activity, options.toTypedArray(), false, false, object : OptionClickListener {
                override fun onOptionBottomSheetClicked(option: String) {
                    // The tapped option is matched against localized strings, so the labels in
                    // options must come from these same K.string values to match any branch.
                    when (option) {

                        K.string.removeRepost() -> {

                        }

                        K.string.savePost() -> {
                            presenter?.savePost(postModel)
                        }

                        K.string.unsavePost() -> {
                            presenter?.unSavePost(postModel)
                        }

                        K.string.reportPost() -> {
                            // The report screen's answer comes back through onActivityResult
                            // below, carrying the post ID as "value_id".
                            NavigationManager.getInstance(activity).navigateToReportReason(ReportScreenType.REPORT_POST, K.string.userWasReported(postModel?.user?.displayName), postModel?.id)
                        }

                        K.string.blockUser() -> {
                            presenter?.blockUser(postModel?.user?.userId)
                        }

                        K.string.unblockUser() -> {
                            presenter?.unblockUser(postModel?.user?.userId)
                        }

                        K.string.hideUsersPost() -> {
                            hideUserPosts(postModel)
                        }

                        K.string.editPost() -> {
                            presenter?.checkIsEditablePost(postModel?.id, postModel?.partitionKey)
                        }
                        
                        K.string.delete() -> {
                            // Deletion goes through the presenter only after the user confirms.
                            // The adapter is changed later through deletePost or RemovePostEvent.
                            DialogsManager.showAlert(parentActivity, null, K.string.sureDeletePost(), K.string.delete(), K.string.cancel(), {
                                presenter?.deletePost(postModel)
                            })

                        }
                    }
                }
            })
        }
    }

    override fun hideUserPosts(post: PostModel?) {
        parentActivity?.let {
            // Confirmation text uses the author's display name. The null last argument means no
            // callback runs on cancel.
            DialogsManager.showAlert((it as FragmentActivity), null, K.string.sureHideUserPosts(post?.user?.displayName), K.string.hideUsersPost(), K.string.cancel(), {
                post?.id?.let {postId ->
                    val position = adapter?.deletePost(postId) ?: -1
                    presenter?.hideUserPosts(post, position)
                }
            }, null)
        }
    }

    //endregion

    //region - Livestream Listeners
    override fun setStreams(streams: List<Stream>) {
        adapter?.setStreams(streams)
    }

    override fun onStreamClicked(stream: Stream, otherStreams: List<Stream>) {
        parentActivity?.let {
            // A stream missing from the list gives indexOf -1, which is reset to 0, so the live
            // stream screen opens on the first stream instead of failing.
            var position = otherStreams.indexOf(stream)
            if (position < 0 || otherStreams.size <= position) {
                position = 0
            }

            NavigationManager.getInstance(it).navigateToLiveStream(otherStreams, position)
        }
    }

    override fun onGoLiveClicked() {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToStartLiveStream()
        }
    }

    override fun onExploreLivesClicked() {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToStreamSearch()
        }
    }
    //endregion


    override fun onPollWidgetSeeMoreClicked() {
        // Opens a universal feed with no place and no hashtag, and with the flag set only on this
        // path.
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(null, null, true))
    }

    override fun onPollClicked(poll: WidgetPollModel) {
        NewAnalyticsManager.sendWidgetInteractionEvent(NewAnalyticsManager.WidgetType.POLL, NewAnalyticsManager.WidgetInteractionType.CLICK)
        navigateToPostView(poll.postId)
    }

    override fun onHashtagClicked(hashtag: String) {
        NewAnalyticsManager.sendWidgetInteractionEvent(NewAnalyticsManager.WidgetType.HASHTAG, NewAnalyticsManager.WidgetInteractionType.CLICK)
        navigateToHashtagFeed(hashtag)
    }

    override fun navigateToPlaceFeed(placeID: String?) {
        // Place and hashtag feeds use the same fragment, with the other argument null and the flag
        // false.
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(placeID, null, false))
    }

    override fun navigateToHashtagFeed(hashtag: String?) {
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(null, hashtag, false))
    }

    override fun navigateToEditPost(postID: String?) {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToEditPost(postID)
        }
    }

    override fun navigateToLink(linkUrl: String?, title: String?, post: PostModel?) {
        // Nothing happens when either the activity or the URL is null.
        parentActivity?.apply {
            linkUrl?.let {
                // LinkClickManager sorts the URL into one of three callbacks: YouTube links,
                // in-app links, or any other link, which opens in the browser with the original
                // post attached.
                LinkClickManager(onYoutubeLinkClickListener = { url ->
                    NavigationManager.getInstance(this).navigateToMediaYoutubeLink(url)
                }, onFeedcLinkClickListener = { pushType, value ->
                    if (pushType == PushOpenType.POST) {
                        // Only in-app links of the POST type are handled. Other push types are
                        // ignored without any feedback.
                        navigateToPostView(value)
                    }
                },onLinkClickListener = { url, title ->
                    NavigationManager.getInstance(this).navigateToBrowser(url, title, post)
                }).apply {
                    // The URL itself is used as the title when none is given.
                    handleClick(linkUrl, title ?: linkUrl)
                }
            }
        }
    }

    // region - EventBus events

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onPostSavedEvent(event: SavePostEvent) {
        // Subscribers marked MAIN run on the main thread whoever posts the event.
        adapter?.changeSavedState(event.postID, event.isSaved)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onUserProfileChanged(event: ChangeUserProfileEvent) {
        adapter?.updateUserProfileInfo(event.userModel)
    }

    /**
     * With no threadMode, greenrobot EventBus calls this on the thread that posted the event, not
     * always the main thread. The same holds for the subscribers that follow.
     */
    @Subscribe
    open fun onFollowUserEvent(event: FollowUserEvent) {
        adapter?.setFollowingUser(event.userID, event.isFollowing)
    }

    @Subscribe
    open fun onBlockUserEvent(event: BlockUserEvent) {
        adapter?.setBlockedUser(event.userID, event.isBlocked)
    }

    /**
     * Marks the post as read in the adapter so the change shows without a reload.
     */
    @Subscribe()
    open fun onReadPostEvent(event: SeenPostEvent) {
        adapter?.setReadPostState(event.postID)
    }

    @Subscribe
    open fun onDeletePostEvent(event: RemovePostEvent) {
        // Events without a post ID are ignored.
        event.postID?.let {
            adapter?.deletePost(it)
        }
    }

    @Subscribe
    open fun onPostUpvotedEvent(event: PostUpvotedEvent) {
        event.postID?.let {
            // The upvote state and count come from the event, so a vote made on another screen
            // shows here without a request.
            adapter?.updatePostVotes(it, event.isUpvoted, event.upvoteCount)
        }
    }

    /**
     * This subscriber is not open, so subclasses cannot override stream stats handling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStreamUpdateEvent(event: UpdateStreamStatsEvent) {
        adapter?.updateStreamStats(event.stream)
    }

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the report reason screen
        if (requestCode == ReportingActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Reads the extras written by the reporting screen. A null intent makes every value
            // null, so no report is sent.
            val selectedResult = data?.getStringExtra("reason")
            val reportText = data?.getStringExtra("text")
            val reportAlertText = data?.getStringExtra("alert_text")
            val postID = data?.getStringExtra("value_id")

            // A report needs a non-empty reason and a post ID. The free-text part may be null.
            if (selectedResult != null && selectedResult.isNotEmpty() && postID != null) {
                presenter?.reportPost(postID, selectedResult, reportText)
            }
        }
    }

}
