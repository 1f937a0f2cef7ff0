/*
 * Serves as the base RecyclerView adapter for a feed that mixes posts with widget rows, such as
 * polls, hashtags, streams, weather, labels, the posting widget, a shimmer, an empty state and a
 * footer, all kept as FeedCell objects in one backing list. Each cell's type is turned into a
 * negative view type, which picks the holder class and layout and which bind call to make; every
 * row then gets the cell's top and bottom margins. The insert and remove helpers change the list
 * and send the matching notify call, so positions stay in step with RecyclerView. Once the adapter
 * is attached, an idle-scroll listener picks at most one active stream widget or video post, stops
 * playback in the tracked holders and starts the chosen one. The state-sync methods write
 * bookmark, vote, follow, block and stream changes both into on-screen holders and into the cell
 * models, so rows bound later show the same values.
 */
package com.veltaza.feedc.screens.feed.new_api.base

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.feed.new_api.holders.FeedEmptyHolder
import com.veltaza.feedc.screens.feed.new_api.holders.FeedLabelHolder
import com.veltaza.feedc.screens.feed.new_api.holders.FeedShimmerViewHolder
import com.veltaza.feedc.screens.feed.new_api.holders.FooterHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PollWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostCommentWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostDetailsHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostingWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.StreamWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.TrandingHashtagGroupHolder
import com.veltaza.feedc.screens.feed.new_api.holders.VideoPostHolder
import com.veltaza.feedc.screens.feed.new_api.holders.WeatherWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnHashtagsGroupClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPollWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostingWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnStreamGroupClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnWeatherWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.media.PostLinksAdapter

/**
 * Each listener is optional and is handed to the holders that need it. One shared pool recycles
 * the attachment views of all post holders, and a second pool is passed to every poll widget
 * holder.
 */
abstract class BaseFeedAdapter constructor(
    private val context: Context,
    private val onPostClickListener: OnPostClickListener? = null,
    private val onFeedAttachmentClickListener: OnFeedAttachmentClickListener? = null,
    private val onPostingWidgetClickListener: OnPostingWidgetClickListener? = null,
    private val onStreamWidgetClickListener: OnStreamGroupClickListener? = null,
    private val onHashtagsGroupClickListener: OnHashtagsGroupClickListener? = null,
    private val onPollWidgetClickListener: OnPollWidgetClickListener? = null,
    private val onWeatherWidgetClickListener: OnWeatherWidgetClickListener? = null,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
    private val pollWidgetViewPoll: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : HoldersAdapter<BaseViewHolder>(context) {

    /**
     * The view-type ids are all negative. Post rows use FEED_HORIZONTAL or FEED_VERTICAL. DETAILS,
     * COMMENT_LIST and COMMENT_WIDGET are never returned by getItemViewType and have no branch in
     * onCreateViewHolder in this class, so they would fall through to a bare empty holder unless a
     * subclass handles them.
     */
    companion object {
        const val POLL_WIDGET = -1
        const val FOOTER = -2
        const val DETAILS = -3
        const val SHIMMER = -4
        const val EMPTY = -5
        const val POSTING_WIDGET = -6
        const val STREAMS = -7
        const val COMMENT_LIST = -8
        const val HASHTAG_GROUP = -9
        const val COMMENT_WIDGET = -10
        const val LABEL = -11
        const val WEATHER = -12
        const val FEED_HORIZONTAL = -13
        const val FEED_VERTICAL = -14
    }

    /**
     * This list is the single source of truth for positions. Anything that changes it directly
     * must also call the matching notify method, or RecyclerView will go out of sync.
     */
    protected val feeds: MutableList<FeedCell> = arrayListOf()
    /**
     * Once set, this flag makes addShimmer a no-op. Nothing in this class clears it, not even
     * clear().
     */
    protected var shimmerWasShown = false
    /**
     * These are the insertion indexes for the hashtag and poll widgets. The widget is only placed
     * when the list already holds more cells than the index.
     */
    protected var trendingHashtagsWidgetPosition = 5
    protected var pollWidgetPosition = 8

    /**
     * The scroll listener and tryToInitVideoPlayBack assign these so that at most one of the two
     * is non-null, and tryToPlayVideo plays whichever one is set.
     */
    protected var activeStreamWidget: StreamWidgetHolder? = null
    protected var activeVideoPostHolder: PostHolder? = null

    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Cell types without their own branch, such as POST, are treated as posts. For example, a post
     * with isHorizontalPostCell true gets FEED_HORIZONTAL, and one with the flag false or no post
     * at all gets FEED_VERTICAL.
     */
    override fun getItemViewType(position: Int): Int {
        val feedCell = feeds[position]
        return when (feedCell.type) {
            FeedCellType.POLL_WIDGET -> POLL_WIDGET
            FeedCellType.SHIMMER -> SHIMMER
            FeedCellType.FOOTER -> FOOTER
            FeedCellType.EMPTY -> EMPTY
            FeedCellType.POSTING_WIDGET -> POSTING_WIDGET
            FeedCellType.STREAM_WIDGET -> STREAMS
            FeedCellType.HASHTAG_GROUP -> HASHTAG_GROUP
            FeedCellType.LABEL -> LABEL
            FeedCellType.WEATHER -> WEATHER
            else -> if (feedCell.post?.isHorizontalPostCell == true) FEED_HORIZONTAL else FEED_VERTICAL
        }
    }

    /**
     * The poll and hashtag widgets inflate the same widget layout. Any view type not matched here
     * gets a FeedEmptyHolder wrapping a plain View, so an unknown type shows an empty row and does
     * not crash.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            FEED_HORIZONTAL -> PostHolder(
                context,
                inflateViewByID(R.layout.item_feed_small_horizontal, parent),
                onFeedAttachmentClickListener,
                onPostClickListener,
                attachmentsViewPool
            )
            FEED_VERTICAL -> PostHolder(
                context,
                inflateViewByID(R.layout.item_feed_vertical, parent),
                onFeedAttachmentClickListener,
                onPostClickListener,
                attachmentsViewPool
            )
            POLL_WIDGET -> {
                return PollWidgetHolder(inflateViewByID(R.layout.item_feed_widget, parent), context, onPollWidgetClickListener, pollWidgetViewPoll)
            }
            STREAMS -> {
                return StreamWidgetHolder(context, inflateViewByID(R.layout.item_feed_stream_widget, parent), onStreamWidgetClickListener)
            }
            HASHTAG_GROUP -> {
                return TrandingHashtagGroupHolder(context, inflateViewByID(R.layout.item_feed_widget, parent), onHashtagsGroupClickListener)
            }
            LABEL -> {
                return FeedLabelHolder(inflateViewByID(R.layout.item_feed_label, parent))
            }
            POSTING_WIDGET -> {
                return PostingWidgetHolder(context, inflateViewByID(R.layout.item_feed_posting, parent), onPostingWidgetClickListener)
            }
            EMPTY -> {
                return FeedEmptyHolder(inflateViewByID(R.layout.item_feed_empty, parent))
            }
            WEATHER -> {
                return WeatherWidgetHolder(context, inflateViewByID(R.layout.item_feed_weather, parent), onWeatherWidgetClickListener)
            }
            SHIMMER -> {
                return FeedShimmerViewHolder(inflateViewByID(R.layout.shimmer_posts, parent))
            }
            FOOTER -> {
                return FooterHolder(inflateViewByID(R.layout.item_footer, parent))
            }
            else -> FeedEmptyHolder(View(context))
        }
    }

    /**
     * The view type is worked out again from the cell, and each holder is reached through a safe
     * cast. If the holder does not match the cell, binding is skipped without any error, but the
     * margins below are still applied.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val feedCell = feeds[position]
        when (getItemViewType(position)) {
            POLL_WIDGET -> {
                (holder as? PollWidgetHolder)?.bind(feedCell)
            }
            HASHTAG_GROUP -> {
                (holder as? TrandingHashtagGroupHolder)?.bind(feedCell)
            }
            LABEL -> {
                (holder as? FeedLabelHolder)?.bind(feedCell)
            }
            WEATHER -> {
                (holder as? WeatherWidgetHolder)?.bind(feedCell)
            }
            // Post rows hook their media adapter's video-start callback, so that starting one
            // video prepares the other visible post holders through prepareOtherVideos.
            FEED_HORIZONTAL, FEED_VERTICAL -> {
                val postHolder = holder as? PostHolder
                postHolder?.bind(feedCell.post)
                (postHolder?.mediaListView?.adapter as? PostLinksAdapter)?.let {
                    it.onVideoStarted = { prepareOtherVideos() }
                }
            }
            EMPTY -> {
                (holder as? FeedEmptyHolder)?.bind(feedCell)
            }
            POSTING_WIDGET -> {
                (holder as? PostingWidgetHolder)?.bind()
            }
            STREAMS -> {
                (holder as? StreamWidgetHolder)?.bind(feedCell)
            }
        }
        // Margins are applied after every bind, whatever the type, because holders are recycled
        // and would otherwise keep the previous cell's spacing.
        holder.itemView.setMarginsDp(
            bottomDP = feedCell.marginBottomDp,
            topDp = feedCell.marginTopDp
        )
    }

    /**
     * There is never more than one footer: the method returns early if a FOOTER cell is already
     * present anywhere in the list.
     */
    fun addFooter() {
        val parent = this
        if (parent.feeds.firstOrNull {
                it.type == FeedCellType.FOOTER
                } != null) return


        val footerCell = FeedCell()
        footerCell.type = FeedCellType.FOOTER

        add(footerCell)
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Only the first footer cell is removed. Its index is looked up again just before removal, and
     * an out-of-range index is swallowed.
     */
    fun removeFooter() {
        val footerCell = feeds.firstOrNull { it.type == FeedCellType.FOOTER }
        footerCell?.let { cell ->
            try {
                val footerPosition = feeds.indexOf(cell)
                this.feeds.removeAt(footerPosition)
                notifyItemRemoved(footerPosition)
            } catch (e: IndexOutOfBoundsException) {
            }
        }
    }

    /**
     * Duplicates are blocked by uniqID, so inserting a cell whose uniqID is already present does
     * nothing. A position larger than the list size makes the list insertion throw.
     */
    fun add(cell: FeedCell, position: Int = itemCount) {
        if (feeds.find { it.uniqID == cell.uniqID} == null) {
            feeds.add(position, cell)
            notifyItemInserted(position)
        }
    }

    /**
     * Unlike add, this does no uniqID check. If the range insert throws, for example because the
     * index is out of range, the error is swallowed and no notify is sent. Inserting at the top
     * schedules a new choice of playback target 300 ms later on the main thread, whether or not
     * the insert succeeded.
     */
    open fun addFeedCells(cells: List<FeedCell>, index: Int = itemCount) {
        try {
            feeds.addAll(index, cells)
            notifyItemRangeInserted(index, cells.size)
        } catch (ignored: Throwable) {
        }
        if (index == 0)
            Handler(Looper.getMainLooper()).postDelayed({ tryToInitVideoPlayBack() }, 300)
    }

    /**
     * Empties the list and redraws everything. It leaves shimmerWasShown and the active holders
     * unchanged.
     */
    open fun clear() {
        feeds.clear()
        notifyDataSetChanged()
    }

    /**
     * Only cells of type POST are matched, and only the first match is removed. The index is taken
     * before removal so the notify uses the old position. The method returns that index, or -1
     * when no post has the given id.
     */
    fun deletePost(postID: String): Int {
        var position = -1
        val iterator = feeds.iterator()
        while (iterator.hasNext()) {
            val feed = iterator.next()
            if (feed.type == FeedCellType.POST && feed.post?.id == postID) {
                //we found deleted post, now lets delete it
                position = feeds.indexOf(feed)
                iterator.remove()
                notifyItemRemoved(position)
                return position
            }
        }
        return position
    }

    /**
     * The id comes from the cell's hashCode, so any two cells with equal hash codes share an id.
     */
    override fun getItemId(position: Int): Long {
        return (feeds[position].hashCode().toLong())
    }

    override fun getItemCount(): Int = feeds.size

    /**
     * This walks every holder tracked by the base adapter, not just the visible ones. The release
     * flag only reaches post holders, and stream widgets are always stopped.
     */
    open fun stopVideo(isNeedRelease: Boolean = true) {
        holders
            .filter { it is StreamWidgetHolder || it is PostHolder }
            .forEach {
                (it as? PostHolder)?.stopVideo(isNeedRelease)
                (it as? StreamWidgetHolder)?.stopStreams()
            }
    }

    /**
     * The call does nothing for a target that is null. With the selection code keeping at most one
     * target set, only one kind of media plays.
     */
    open fun tryToPlayVideo(urlAndPosition :Pair<String, Int>? = null, playWhenReady: Boolean = true) {
        activeVideoPostHolder?.tryToPlayVideo(urlAndPosition, playWhenReady)
        activeStreamWidget?.tryToPlayStreams()
    }

    /**
     * Each visible post holder other than the active one gets playWhenReady false, so its video
     * can be set up without starting.
     */
    open fun prepareOtherVideos() {
        visibleHolders
            .filterIsInstance<PostHolder>()
            .filter { it != activeVideoPostHolder }
            .forEach { it.tryToPlayVideo(null, false) }
    }

    fun changeAudioState(mute: Boolean) {
        activeVideoPostHolder?.changeAudioState(mute)
    }

    /**
     * Any stream widget that leaves the window clears the active stream reference, whether or not
     * it was the active one. A detached post holder stays active until the next selection.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is StreamWidgetHolder) {
            activeStreamWidget = null
        }
    }

    /**
     * Any listener registered by an earlier attach is removed first, so attaching again does not
     * stack scroll listeners. Playback selection only runs when scrolling comes to rest.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    var visiblePercentage = 0
                    var needInitHolderPosition = -1
                    val visibleBounds = Rect()
                    recyclerView.getGlobalVisibleRect(visibleBounds)
                    // Both ends stay null when the layout manager is not a LinearLayoutManager,
                    // and then no selection takes place at all.
                    val minVisible = layoutManager?.findFirstVisibleItemPosition()
                    val maxVisible = layoutManager?.findLastVisibleItemPosition()

                    if (minVisible != null && maxVisible != null && minVisible >= 0 && maxVisible >= 0) {
                        val range = (minVisible..maxVisible)
                        // The scan goes from top to bottom and stops at the first row that is both
                        // a stream widget or video post and at least 50 percent visible. That
                        // row's position becomes the one to activate.
                        for (position in range) {
                            val itemBounds = Rect()
                            layoutManager?.findViewByPosition(position)
                                ?.getGlobalVisibleRect(itemBounds)

                            val viewHolder =
                                recyclerView.findViewHolderForAdapterPosition(position) as? BaseViewHolder
                            val isPostHolder = isVideoPostHolder(viewHolder)
                            val isStreamHolder = viewHolder is StreamWidgetHolder
                            // Visibility is the clipped on-screen height as a percentage of the
                            // full view height. For example, with a viewport bottom of 1800, an
                            // item top of 1400 and a height of 800, the item's clipped bottom
                            // reaches the viewport bottom, which gives (1800 - 1400) * 100 / 800 =
                            // 50, so it qualifies. Horizontal layouts always get 0, so no row
                            // qualifies there.
                            visiblePercentage = if (layoutManager != null && layoutManager.orientation == LinearLayoutManager.VERTICAL && layoutManager.findViewByPosition(position) != null) {
                                if (itemBounds.bottom >= visibleBounds.bottom) {
                                    visibleBounds.bottom.let { (it - itemBounds.top) * 100 / layoutManager.findViewByPosition(position)!!.height }
                                } else { //itemBounds.bottom < visibleBounds.bottom
                                    itemBounds.bottom.let { (it - visibleBounds.top) * 100 / layoutManager.findViewByPosition(position)!!.height }
                                }
                            } else 0
                            // Both the break at the last visible position and the continue move
                            // the scan on past rows that do not qualify. Only the else branch
                            // records a position.
                            if (!(isStreamHolder || isPostHolder) || visiblePercentage < 50)
                                if (position == maxVisible)
                                    break
                                else
                                    continue
                            else
                            {
                                needInitHolderPosition = position
                                break
                            }
                        }


                        // When no row qualified, the position is still -1. No holder is found for
                        // it, so the else branch below clears both active references.
                        val holder =
                            recyclerView.findViewHolderForAdapterPosition(needInitHolderPosition)

                        // Stopping and playing again only happens when the target actually
                        // changes. Scrolling that settles on the same holder leaves playback
                        // alone. Stopping uses release false, so players are paused but not
                        // released.
                        if (holder is StreamWidgetHolder) {
                            if (activeStreamWidget != holder) {
                                activeVideoPostHolder = null
                                activeStreamWidget = holder
                                stopVideo(false)
                                tryToPlayVideo()
                            }
                        } else if (holder is PostHolder) {
                            if (holder != activeVideoPostHolder) {
                                activeStreamWidget = null
                                activeVideoPostHolder = holder
                                stopVideo(false)
                                tryToPlayVideo()
                            }
                        } else {
                            activeStreamWidget = null
                            activeVideoPostHolder = null
                        }
                    }
                }
            }
        }
        scrollListener = listener
        recyclerView.addOnScrollListener(listener)
    }

    /**
     * Returns true only for a PostHolder whose post has at least one media attachment with the
     * VIDEO link type. A null holder, post or attachment list gives false.
     */
    protected fun isVideoPostHolder(holder: BaseViewHolder?):Boolean {
        return (holder as? PostHolder)?.post?.mediaAttachments?.count { it.linkType == MediaType.VIDEO.value }
            ?.let { size ->
                size > 0
            } ?: false
    }

    /**
     * Post holders have their flag set and the bookmark UI redrawn. Detail holders only have the
     * flag set. The cell models are also updated, so rows that get rebound show the new state.
     */
    fun changeSavedState(postId: String?, isSaved: Boolean) {
        holders
            .filterIsInstance<PostHolder>()
            .filter { it.post?.id == postId }
            .forEach {
                it.post?.isBookmarked = isSaved
                it.initBookmarks(it.post)
            }

        holders
            .filterIsInstance<PostDetailsHolder>()
            .filter { it.post?.id == postId }
            .forEach {
                it.post?.isBookmarked = isSaved
            }

        feeds
              .filter { it.post?.id == postId }
              .forEach {
                  it.post?.isBookmarked = isSaved
              }
    }

    /**
     * Plain post holders only get the flag, while video and detail holders also redraw their
     * follow UI. The matching cell models are updated as well.
     */
    fun setFollowingUser(userId: Long?, followState: Boolean) {
        holders
            .filterIsInstance<PostHolder>()
              .filter { it.post?.user?.userId == userId }
              .forEach {
                  it.post?.user?.isFollowing = followState
              }

        holders
            .filterIsInstance<VideoPostHolder>()
              .filter { it.post?.user?.userId == userId }
              .forEach {
                  it.post?.user?.isFollowing = followState
                  it.initFollowingState(it.post)
              }
        holders
            .filterIsInstance<PostDetailsHolder>()
            .filter { it.post?.user?.userId == userId }
            .forEach {
                it.post?.user?.isFollowing = followState
                it.updateFollowingState(it.post?.user)
            }
        feeds
              .filter { it.post?.user?.userId == userId }
              .forEach {
                  it.post?.user?.isFollowing = followState
              }
    }

    /**
     * The block flag is written the same way as the follow flag. Video and detail holders are
     * refreshed through their following-state methods.
     */
    fun setBlockedUser(userId: Long?, blockState: Boolean) {
        holders
            .filterIsInstance<PostHolder>()
            .filter { it.post?.user?.userId == userId }
            .forEach {
                it.post?.user?.isBlocked = blockState
            }

        holders
            .filterIsInstance<VideoPostHolder>()
            .filter { it.post?.user?.userId == userId }
            .forEach {
                it.post?.user?.isBlocked = blockState
                it.initFollowingState(it.post)
            }
        holders
            .filterIsInstance<PostDetailsHolder>()
            .filter { it.post?.user?.userId == userId }
            .forEach {
                it.post?.user?.isBlocked = blockState
                it.updateFollowingState(it.post?.user)
            }
        feeds
            .filter { it.post?.user?.userId == userId }
            .forEach {
                it.post?.user?.isBlocked = blockState
            }
    }

    /**
     * Each cell whose post author matches has the name and photo copied in and is rebound through
     * notifyItemChanged. No other views are touched directly.
     */
    fun updateUserProfileInfo(user: UserModel?) {
        feeds.forEachIndexed { index ,it ->
            if (it.post?.user?.userId == user?.id) {
                it.post?.user?.displayName = user?.fullName?.toString()
                it.post?.user?.photoUrl = user?.photo
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Only POST cells are marked as viewed, and every cell with that id is marked, not just the
     * first one.
     */
    open fun setReadPostState(postId: String?) {
        feeds.forEachIndexed { index, feedCell ->
            if (feedCell.type == FeedCellType.POST)
                if (feedCell.post?.id == postId){
                    feedCell.post?.isViewed = true
                    notifyItemChanged(index)
                }
        }
    }

    /**
     * A null votesCount leaves the stored count unchanged and only updates the upvoted flag. Post,
     * detail and comment-widget holders each redraw their likes or voters view.
     */
    fun updatePostVotes(postID: String, state: Boolean, votesCount: Int?) {
        holders
            .filterIsInstance<PostHolder>()
              .filter { it.post?.id == postID }
              .forEach {
                  it.post?.isUpvoted = state
                  if (votesCount != null)
                      it.post?.upvoteCount = votesCount
                  it.initLikes(it.post)
              }

        holders
            .filterIsInstance<PostDetailsHolder>()
              .filter { it.post?.id == postID }
              .forEach {
                  it.post?.isUpvoted = state
                  if (votesCount != null)
                      it.post?.upvoteCount = votesCount
                  it.generateVotersView(it.post)
              }
        holders
            .filterIsInstance<PostCommentWidgetHolder>()
              .filter { it.post?.id == postID }
              .forEach {
                  it.post?.isUpvoted = state
                  if (votesCount != null)
                      it.post?.upvoteCount = votesCount
                  it.initLikes(it.post)
              }


        feeds
              .filter { it.post?.id == postID }
              .forEach {
                  it.post?.isUpvoted = state
                  if (votesCount != null)
                      it.post?.upvoteCount = votesCount
              }
    }

    /**
     * Every stream widget holder receives the model, whatever the cell it holds. In the cell data,
     * null counts in the model are written as 0, not skipped.
     */
    fun updateStreamStats(streamModel: Stream?) {
        holders
            .filterIsInstance<StreamWidgetHolder>()
            .forEach {
                it.updateStreamStats(streamModel)
            }

        feeds
            .filter { it.type == FeedCellType.STREAM_WIDGET }
            .forEach {
               it.streams
                   ?.forEach { stream ->
                       if (stream?.id == streamModel?.id) {
                           stream?.viewsCount = streamModel?.viewsCount ?: 0L
                           stream?.likesCount = streamModel?.likesCount ?: 0
                           stream?.dislikesCount = streamModel?.dislikesCount ?: 0
                       }
                   }
            }
    }

    /**
     * Only the first stream widget cell is reused and refreshed at its current position; a new one
     * is inserted at position 0.
     */
    fun setStreams(streams: List<Stream>) {
        // Reusing the existing cell keeps its margins and title; only the stream list and the
        // expanded flag change.
        val streamsWidget = feeds.find { it.type == FeedCellType.STREAM_WIDGET }
        if (streamsWidget != null) {
            streamsWidget.streams = streams
            streamsWidget.isExpandedGroup = true
            notifyItemChanged(feeds.indexOf(streamsWidget))
        } else {
            val feedCell = FeedCell()
            feedCell.type = FeedCellType.STREAM_WIDGET
            feedCell.streams = streams
            feedCell.title = K.string.livestreams()
            feedCell.isExpandedGroup = true
            feedCell.marginTopDp = 4f
            feedCell.marginBottomDp = 1f
            add(feedCell, 0)
        }
        // After 600 ms, every tracked player is stopped with release and the playback target is
        // chosen again.
        Handler(Looper.getMainLooper()).postDelayed({
            stopVideo()
            tryToInitVideoPlayBack()
        }, 600)
    }

    /**
     * Unlike the scroll listener, this applies no visibility threshold. The first stream widget or
     * video post in visibleHolders becomes active, and any other result leaves both references
     * null.
     */
    private fun tryToInitVideoPlayBack() {

        //should stream or post resume playback
        //check if stream is visible in viewport

        activeStreamWidget = null
        activeVideoPostHolder = null

        val visibleHolders = this.visibleHolders
        val holder = visibleHolders
                .firstOrNull { it is StreamWidgetHolder || isVideoPostHolder(it) }
        if (holder is StreamWidgetHolder)
            activeStreamWidget = holder
        else if (isVideoPostHolder(holder))
            activeVideoPostHolder = holder as? PostHolder
        else {
            activeStreamWidget = null
            activeVideoPostHolder = null
        }
        tryToPlayVideo()
    }

    /**
     * The first cell whose post id matches gives its post. The result is null when nothing
     * matches.
     */
    fun getPostByID(id: String?): PostModel? {
        return feeds.firstOrNull { it.post?.id == id }?.post
    }

    /**
     * The poll widget is inserted at most once, and only when the list is longer than
     * pollWidgetPosition. For example, with 12 cells it goes in at index 8, but with exactly 8
     * cells it is skipped because 8 > 8 is false.
     */
    fun addPollWidget(pollWidget: FeedCell) {
        if (feeds.find { it.type == FeedCellType.POLL_WIDGET} == null) {
            val size = feeds.size
            if (pollWidgetPosition >= 0 && size > pollWidgetPosition)
                try {
                    add(pollWidget, pollWidgetPosition)
                } catch (ignored: Throwable) {
                }
        }
    }

    /**
     * The hashtag widget follows the same rule at index 5: a list of 6 or more cells gets it as
     * its sixth row, and a shorter list gets nothing.
     */
    fun addTrendingHashtags(hashtagWidget: FeedCell) {
        if (feeds.find { it.type == FeedCellType.HASHTAG_GROUP} == null) {
            val size = feeds.size
            if (trendingHashtagsWidgetPosition >= 0 && size > trendingHashtagsWidgetPosition)
                try {
                    add(hashtagWidget, trendingHashtagsWidgetPosition)
                } catch (ignored: Throwable) {
                }
        }
    }

    /**
     * The shimmer is appended at the end with zero margins, and only the first call adds it.
     */
    fun addShimmer() {
        if (shimmerWasShown) return
        val feedCell = FeedCell()
        feedCell.type = FeedCellType.SHIMMER
        feedCell.marginTopDp = 0f
        feedCell.marginBottomDp = 0f
        add(feedCell)
        shimmerWasShown = true
    }
}
