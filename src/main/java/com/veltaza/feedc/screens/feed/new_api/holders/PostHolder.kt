/*
 * Binds one feed post model to a card view whose child views are all optional, filling in text,
 * subtitle, media grid, poll line, bookmark icon and vote state. The bind method runs the init
 * steps in a fixed order. The first step sets the isBig flag, and the text and media steps later
 * read it. Click handlers are attached once at construction and read the post property when
 * clicked, so they always act on the model most recently bound. Voting changes the model in place,
 * then redraws through the initLikes hook and tells the listener. Lifecycle callbacks are passed
 * on to the view holders inside the media list's adapter.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.*
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.media.PostLinksAdapter
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.ui.LongClickLinkMovementMethod
import com.veltaza.feedc.utils.view.PollView

/**
 * Subclasses override the open hooks to fill in user info, likes and layout-specific sizes. The
 * pool given here is set on the media list, so holders built with the same pool instance reuse
 * each other's attachment views; the default creates a separate pool for each holder.
 */
open class PostHolder(
    private val context: Context,
    view: View,
    private val onAttachmentClickListener: OnFeedAttachmentClickListener?,
    private val onPostClickListener: OnPostClickListener?,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : BaseViewHolder(view) {
    /**
     * Null until bind is first called; the click lambdas in init pass this current value, not the
     * value at construction.
     */
    var post: PostModel? = null

    protected val resources: Resources = context.resources
    open fun getDefaultImageColorResID() = R.color.textDarkGray
    open fun getSelectedImageColorResID() = R.color.green
    open fun getDefaultStateDrawable(): Drawable? = resources.getDrawableByID(android.R.color.transparent)
    open fun getSelectedStateDrawable(): Drawable? = resources.getDrawableByID(android.R.color.transparent)

    /**
     * Each view is looked up once and may be null when the inflated layout lacks that id, so every
     * use below goes through a safe call.
     */
    var subtitleView: AppCompatTextView? = itemView.findViewById(R.id.post_subtitle)
    var likePanelView: View? = itemView.findViewById(R.id.like_panel)

    var likeButtonView: View? = itemView.findViewById(R.id.like_button)
    var likeStateView: View? = itemView.findViewById(R.id.like_state)
    var likeIconView: ImageView? = itemView.findViewById(R.id.ic_like)
    var likeCountView: AppCompatTextView? = itemView.findViewById(R.id.like_count)
    var viewsCountView: AppCompatTextView? = itemView.findViewById(R.id.views_count)
    var shareCountView: AppCompatTextView? = itemView.findViewById(R.id.share_count)
    var shareButtonView: View? = itemView.findViewById(R.id.share_button)
    var shareIconView: ImageView? = itemView.findViewById(R.id.ic_share)
    var shareStateView: View? = itemView.findViewById(R.id.share)
    var commentsCountView: AppCompatTextView? = itemView.findViewById(R.id.comments_count)
    var commentsButtonView: View? = itemView.findViewById(R.id.comments_button)
    var commentsIconView: ImageView? = itemView.findViewById(R.id.ic_comments)
    var commentsStateView: View? = itemView.findViewById(R.id.comments)
    var translateButtonView: AppCompatTextView? = null
    var postTextView: AppCompatTextView? = itemView.findViewById(R.id.post_text)
    var mediaListView: RecyclerView? = itemView.findViewById(R.id.media_list)
    var userView: View? = itemView.findViewById(R.id.post_user_view)
    var avatarView: ImageView? = itemView.findViewById(R.id.avatar)
    var optionsView: ImageView? = itemView.findViewById(R.id.options_button)
    var usernameView: AppCompatTextView? = itemView.findViewById(R.id.username)
    var postTitleView: AppCompatTextView? = itemView.findViewById(R.id.post_title)

    var footerView: View? = itemView.findViewById(R.id.footer_view)
    var upvotersView: View? = itemView.findViewById(R.id.upvoters)
    var upvotersList: LinearLayout? = itemView.findViewById(R.id.upvoters_list)
    var upvotersText: AppCompatTextView? = itemView.findViewById(R.id.upvoters_text)
    var pollSubtitleView: AppCompatTextView? = itemView.findViewById(R.id.poll_subtitle)
    var bookmarkIconView: ImageView? = itemView.findViewById(R.id.ic_bookmark)
    var postLocationLabel: AppCompatTextView? = itemView.findViewById(R.id.post_location)

    /**
     * True for the full-width cell and false for the horizontal cell. It is set by initUiType and
     * read by initText, setMediaAttachments and resizeAttachmentList, so initUiType must run
     * before them.
     */
    protected var isBig = false


    init {
        mediaListView?.setRecycledViewPool(attachmentsViewPool)

        // Attached even without a post listener; handleLike then only shows the offline popup, or
        // does nothing when online.
        likeButtonView?.setOnClickListener { handleLike(post) }

        // Navigation and share/comment handlers exist only when a listener was supplied, so those
        // views are not clickable otherwise.
        if (onPostClickListener != null) {
            itemView.setOnClickListener { onPostClickListener?.onPostClicked(post) }
            avatarView?.setOnClickListener { onPostClickListener?.onPostUserClicked(post) }
            usernameView?.setOnClickListener { onPostClickListener?.onPostUserClicked(post) }

            optionsView?.setOnClickListener { onPostClickListener.onOptionsClicked(post) }

            shareButtonView?.setOnClickListener { onPostClickListener?.onPostShareClicked(post) }
            commentsButtonView?.setOnClickListener{ onPostClickListener?.onPostCommentsClicked(post) }
        }

        // Default labels set once per holder, before any bind.
        commentsCountView?.setTextAsync(K.string.comment1())
        likeCountView?.setTextAsync(K.string.vote1())
        shareCountView?.setTextAsync(K.string.share1())
    }

    /**
     * Order matters: initUiType sets isBig before initText and handleMedia read it. The like panel
     * is hidden on every bind.
     */
    open fun bind(post: PostModel?) {
        this.post = post
        initUiType(post)
        likePanelView?.gone()
        initText(post)
        handleMedia(post)
        initUserInfo(post)
        initLikes(post)
        initPolls(post)
        initBookmarks(post)
        initPostSubtitles(post)
    }

    /**
     * Measures the combined subtitle. If it wraps past one line, the name stays in subtitleView
     * and the place moves to postLocationLabel; otherwise the whole text goes into subtitleView.
     * Finally the relative date or sponsored label and the view count are built into upvotersText.
     */
    private fun initPostSubtitles(post: PostModel?) {
        // Hidden first so a recycled holder does not keep the previous post's location; only the
        // wrapping branch shows it again.
        postLocationLabel?.gone()
        subtitleView?.movementMethod = LongClickLinkMovementMethod.getInstance()
        postLocationLabel?.movementMethod = LongClickLinkMovementMethod.getInstance()

        val spanText = getSubtitle(post) ?: ""
        val textLmitWidth = getScreenWidth() - resources.dp2px(130f)
        // Null when subtitleView or its paint is missing, and that counts as zero rows, so the
        // one-line branch is taken.
        val rowsCount = subtitleView?.let {
            subtitleView?.paint?.let {
                StaticLayout(spanText, subtitleView?.paint, textLmitWidth, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, true)
            }
        }?.lineCount
        if ((rowsCount ?: 0) > 1) {
            // Checks for a non-empty name, while getSubtitle only checks for non-null. An empty
            // name therefore clears the subtitle here.
            if (post?.user?.displayName?.isNotEmpty()==true) {
                val subtitle = SpannableStringBuilder()
                subtitle.append("${K.string.by().capitalize()} ")
                val usernameStartIndex = subtitle.length
                subtitle.append(post.user?.displayName ?: "")
                subtitle.setSpannable(
                    context = context,
                    colorId = R.color.textMain,
                    start = usernameStartIndex,
                    clickListener = { onPostClickListener?.onPostUserClicked(post) }
                )
                subtitleView?.setTextAsync(subtitle)
            } else subtitleView?.setTextAsync("")

            // When placeName is null the label stays gone from the reset above.
            if (post?.location?.placeName != null) {
                postLocationLabel?.visible()
                val locationText = SpannableStringBuilder()
                locationText.append("${K.string.from()} ")
                val locationStartIndex = locationText.length
                locationText.append("${post.location?.placeName}")
                locationText.setSpannable(
                    context = context,
                    colorId = R.color.textMain,
                    start = locationStartIndex,
                    clickListener = { onPostClickListener?.onPostLocationClicked(post) }
                )
                postLocationLabel?.setTextAsync(locationText)
            }
        } else subtitleView?.setTextAsync(spanText)

        val viewsText = SpannableStringBuilder()
        // A separator is placed first when the location label is showing, so the date or view
        // count follows it after a dot.
        if (postLocationLabel?.isVisible() == true) {
            viewsText.append(" · ")
        }
        // A sponsored post shows the sponsored label in place of its creation date.
        if (post?.sponsored != null) {
            viewsText.append(K.string.sponsored())
        } else if (post?.createDate != null) {
            viewsText.append(post.createDate?.let { DateUtils.getRelativeTime(it) })
        }

        // Counts under 100 are left out: 99 views adds nothing, while 1500 adds a separator and
        // the formatted count with its word.
        if ((post?.viewCount ?: 0) >= 100) {
            if (viewsText.isNotEmpty()) {
                viewsText.append(" · ")
            }
            val viewCount = post?.viewCount ?: 0
            viewsText.append("${viewCount.bigNumberFormat()} ${viewCount.viewsLingvo()?.capitalize()}")
        }

        // Caps the location label so that it and the views text fit within the same limit. With a
        // 950 px limit, 200 px of views text and 8 dp converting to 24 px, the label gets 726 px.
        upvotersText?.paint?.let { textPaint ->
            val paintWidth = viewsText.getTextWidth(textPaint)
            postLocationLabel?.maxWidth = textLmitWidth - paintWidth - resources.dp2px(8f)
        }
        upvotersText?.setTextAsync(viewsText)
    }

    /**
     * The click handler is replaced on every bind and captures the post passed here.
     */
    fun initBookmarks(post: PostModel?) {
        if (post?.isBookmarked == true) {
            bookmarkIconView?.setImageResource(R.drawable.ic_bookmark_active)
        } else {
            bookmarkIconView?.setImageResource(R.drawable.ic_bookmark_default)
        }
        bookmarkIconView?.setOnClickListener { onPostClickListener?.onPostBookmarkedClicked(post) }
    }

    open fun initPolls(post: PostModel?) {
        // Only the first poll is summarised; the takeIf guard stops get(0) from running on an
        // empty list.
        val poll = post?.pollsList?.takeIf { !it.isEmpty() }?.get(0)
        if (poll != null) {
            pollSubtitleView?.visible()
            pollSubtitleView?.setDrawableSize(13f, 12f)
            pollSubtitleView?.setTextAsync(PollView.generatePollSubtitle(poll, true))
        } else {
            pollSubtitleView?.gone()
        }
    }

    /**
     * Empty here; subclasses fill in avatar and username.
     */
    open fun initUserInfo(post: PostModel?) { }

    /**
     * Empty here; like and removeLike call it after changing the model so subclasses can redraw
     * vote state.
     */
    open fun initLikes(post: PostModel?) {

    }

    /**
     * A null post is treated as the big layout.
     */
    open fun initUiType(post: PostModel?) {
        isBig = post == null || !post.isHorizontalPostCell
    }

    /**
     * The title takes at most getTitleLinesCount lines. When the measured title needs fewer, the
     * body text fills the lines left over, or one line in the big layout. When there is no title,
     * the body text is shown in the title view instead.
     */
    open fun initText(post: PostModel?) {
        if (post?.isViewed == true) {
            postTitleView?.setTextColor(resources.getColor(R.color.textMainSeen))
            postTextView?.setTextColor(resources.getColor(R.color.textNotActive))
        } else {
            postTitleView?.setTextColor(resources.getColor(R.color.textMain))
            postTextView?.setTextColor(resources.getColor(R.color.textDarkGray))
        }

        // Line height is 1.5 times the text size in pixels, set before measuring so maxLines
        // applies at that spacing.
        postTitleView?.apply { TextViewCompat.setLineHeight(this, (textSize * 1.5f).toInt()) }
        postTextView?.apply { TextViewCompat.setLineHeight(this, (textSize * 1.5f).toInt()) }

        postTitleView?.maxLines = getTitleLinesCount(post)
        val postTitleText = post?.title ?: ""
        val postSubtitleText = post?.postFormatText ?: ""

        postTitleView?.visible()
        postTextView?.gone()

        if (postTitleText.isNotEmpty()) {  // show enitre or partialy
            val maxLinesCountTitle = getTitleLinesCount(post)

            // The small cell reserves room for a media thumbnail beside the text. At 1080 px and 3
            // px per dp: (1080 − 192) / 3 = 296, plus 48 gives 344 px, leaving 1080 − 144 − 344 =
            // 592 px for text.
            val linkWidthDp = if (isBig) 0 else { ((getScreenWidth() - resources.dp2px(64f)) / 3f).toInt() + resources.dp2px(16f) }
            val textWidth = getScreenWidth() - resources.dp2px(48f) - linkWidthDp

            val titleTextLinesCount = postTitleView?.paint?.let { StaticLayout(postTitleText, it, textWidth, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, true).lineCount } ?: 0
            // Check whether the whole title fits
            if (titleTextLinesCount < maxLinesCountTitle) {  // can show subtitle

                postTitleView?.setTextAsync(postTitleText)

                if (postSubtitleText.isNotEmpty()) {
                    postTextView?.visible()
                    postTextView?.maxLines = if (isBig) 1 else maxLinesCountTitle - titleTextLinesCount
                    postTextView?.setTextAsync(postSubtitleText)
                } else {
                    postTextView?.gone()
                }
            } else {// entire title not rendered
                // A title longer than maxLines is cut off by the view and the body is hidden.
                postTitleView?.setTextAsync(postTitleText)
                postTextView?.gone()
            }
        } else {  // show subtitle text only
            postTextView?.gone()
            if (postSubtitleText.isNotEmpty()) {
                postTitleView?.setTextAsync(postSubtitleText)

            } else {
                postTitleView?.gone()
            }
        }
    }

    /**
     * Called twice in initText, so an override must return the same value for the same post.
     */
    open fun getTitleLinesCount(post: PostModel?): Int {
        return 3
    }

    open fun handleMedia(post: PostModel?) {
        setMediaAttachments(post)
        resizeAttachmentList()
    }

    /**
     * Attachment priority is links, then covers, then media, and the column count follows the same
     * choice. Links always use one column. Covers or media use one column for one item, two for
     * two, and three otherwise. A new adapter with a maximum of 3 items is created on every bind.
     */
    open fun setMediaAttachments(post: PostModel?) {
        val postMediaList = post?.mediaAttachments
        val liskListSize = post?.linksAttachments
        val columnsCount = when {
            post != null && liskListSize != null
                    && !liskListSize.isEmpty() ->  1

            post?.coverAttachments.isNullOrEmpty().not() -> when (post?.coverAttachments?.size) {
                1 -> 1
                2 -> 2
                else -> 3
            }
            else -> postMediaList?.size.let {
                when (it) {
                    1 -> 1
                    2 -> 2
                    else -> 3
                }
            }
        }
        mediaListView?.layoutManager = GridLayoutManager(context, columnsCount, RecyclerView.VERTICAL, false)
        val adapter = PostLinksAdapter(
            context = context,
            attachmentsParent = AttachmentParentScreen.FEED,
            maxCount = 3,
            cornerRadiusPx = if (isBig && columnsCount == 1) 0 else resources.dp2px(4f),
            onMediaClickListener = onAttachmentClickListener,
            linkPreviewLayoutResID = R.layout.item_feed_multiply_link
        )
        adapter.postID = post?.id

        mediaListView?.visible()
        mediaListView?.adapter = adapter

        // Same priority as the column choice; with no attachments of any kind the list is hidden.
        if (post != null && liskListSize != null && !liskListSize.isEmpty()) {
            adapter.setAttachments(post.linksAttachments)
        } else if (post != null && post.coverAttachments?.isEmpty()==false) {
            adapter.setAttachments(post.coverAttachments)
        } else if (post != null && post.mediaAttachments?.isEmpty()==false) {
            adapter.setAttachments(post.mediaAttachments)
        } else {
            mediaListView?.gone()
        }

        // A single column gets zero for the first two margins and the grid gets 24 dp; the other
        // two margins are passed as null.
        if (columnsCount == 1) mediaListView?.setMarginsDp(0f, 0f, null, null)
        else mediaListView?.setMarginsDp(24f, 24f, null, null)
    }

    /**
     * Reads the adapter's item count, so it must run after setMediaAttachments. A single item in
     * the big cell spans the width at 0.6 times the screen width (1080 px gives 648 px). Otherwise
     * the row height is 0.75 times an item width that depends on the count.
     */
    open fun resizeAttachmentList() {
        val itemsCount = (mediaListView?.adapter?.itemCount ?: 0)
        if (isBig && itemsCount == 1) {
            mediaListView?.setSpaceBetweenItems(0f, 0f, 0f, 0f, false)
            val itemHeight = (getScreenWidth() * 0.6f).toInt()
            mediaListView?.setHeightPX(itemHeight)
        } else {
            mediaListView?.setSpaceBetweenItems(1f, 1f, 1f, 1f, false)
            val itemSize = when (itemsCount) {
                1 -> ((getScreenWidth() - resources.dp2px(64f)) / 3f).toInt()
                // Example at 1080 px and 3 px per dp: (1080 − 156) / 2 = 462, so the height is 346
                // px.
                2 -> ((getScreenWidth() - resources.dp2px(52f)) / 2f).toInt()
                else -> ((getScreenWidth() - resources.dp2px(54f)) / 3f).toInt()
            }
            val itemHeight = (itemSize * 0.75f).toInt()
            mediaListView?.setHeightPX(itemHeight)
        }
    }

    /**
     * Ignores the post and always shows the footer; subclasses may override.
     */
    open fun checkIfNeedRemoveFooterView(post: PostModel?) {
        footerView?.visible()
    }

    /**
     * Builds the text from the by-prefix and name, then the from-prefix and place, and makes name
     * and place clickable and coloured. Start indexes are recorded while appending. Returns an
     * empty builder, not null, when both are missing.
     */
    open fun getSubtitle(post: PostModel?): CharSequence? {
        val sb = SpannableStringBuilder()
        var usernameStartIndex = 0
        var locationStartIndex = 0

        if (post?.user?.displayName != null) {
            sb.append("${K.string.by().capitalize()} ")
            usernameStartIndex = sb.length
            sb.append(post.user?.displayName)
        }
        if (post?.location?.placeName != null) {
            if (sb.isNotEmpty()) {
                sb.append(" ")
            }
            sb.append("${K.string.from()} ")
            locationStartIndex = sb.length
            sb.append(post.location?.placeName)
        }

        // The span covers exactly the name: with a 3-character prefix and space, a 5-character
        // name spans 3 to 8.
        post?.user?.displayName?.let { displayName ->
            sb.setSpannable(
                context = context,
                colorId = R.color.textMain,
                start = usernameStartIndex,
                end = usernameStartIndex + displayName.length,
                clickListener = { onPostClickListener?.onPostUserClicked(post) }
            )
        }
        post?.location?.placeName?.let { placeName ->
            sb.setSpannable(
                context = context,
                colorId = R.color.textMain,
                start = locationStartIndex,
                end = locationStartIndex + placeName.length,
                clickListener = { onPostClickListener?.onPostLocationClicked(post)}
            )
        }
        return sb
    }

    /**
     * The count rises only when the post was not already upvoted, so calling this again does not
     * count twice.
     */
    open fun like(feed: PostModel?) {
        if (feed?.isUpvoted == false && feed != null) {
            feed.upvoteCount += 1
        }
        feed?.isUpvoted = true
        initLikes(feed)
    }
    /**
     * Reads the bound post, not the argument passed to like or removeLike.
     */
    open fun isLiked(): Boolean {
        return post?.isUpvoted == true
    }

    /**
     * Decrements the count and clears the flag, then redraws through initLikes.
     */
    open fun removeLike(feed: PostModel?) {
        feed?.apply { upvoteCount -= 1 }
        feed?.isUpvoted = false
        initLikes(feed)
    }

    /**
     * The offline check comes first: the popup shows only when the context is a BaseActivity, and
     * no vote changes. Online, the model is changed and redrawn before the listener is told the
     * new state. Without a listener nothing happens.
     */
    open fun handleLike(feed: PostModel?) {
        if (!SharedPreferenceManager.isOnline()) {
            (context as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
            return
        }

        if (onPostClickListener != null) {
            if (isLiked()) {
                removeLike(feed)
                onPostClickListener?.onPostVoteClicked(feed, false)
            } else {
                like(feed)
                onPostClickListener?.onPostVoteClicked(feed, true)
            }
        }
    }

    /**
     * Does nothing unless the current adapter is a PostLinksAdapter; the same holds for the other
     * methods that reach into the media adapter.
     */
    open fun stopVideo(destroy: Boolean = true) {
        (mediaListView?.adapter as? PostLinksAdapter)?.stopVideo(destroy)
    }

    open fun tryToPlayVideo(urlAndPositionMs: Pair<String, Int>? = null, playAfterPrepared: Boolean = true) {
        (mediaListView?.adapter as? PostLinksAdapter)?.tryToPlayVideo(urlAndPositionMs, playAfterPrepared)
    }

    /**
     * The impression URL is requested once per post model. The sent flag is stored on the model,
     * so rebinding or reattaching the same model does not request it again.
     */
    override fun onViewHolderAttached() {
        super.onViewHolderAttached()

        post?.sponsored?.impressionUrl?.let { impressionUrl ->
            if (post?.isImpressionSent == false) {
                AnalyticsManager.getInstance(context)?.sendImpressionRequest(impressionUrl)
                post?.isImpressionSent = true
            }
        }
        (mediaListView?.adapter as? PostLinksAdapter)?.holders?.forEach { it.onViewHolderAttached() }
    }

    /**
     * Child media holders are detached before this holder's own detach.
     */
    override fun onViewHolderDetached() {
        (mediaListView?.adapter as? PostLinksAdapter)?.holders?.forEach { it.onViewHolderDetached() }
        super.onViewHolderDetached()
    }

    /**
     * The avatar image is cleared and the child media holders are recycled before the base class
     * is told.
     */
    override fun onViewHolderRecycled() {
        ImageUtils.clearResources(avatarView)

        (mediaListView?.adapter as? PostLinksAdapter)?.holders?.forEach { it.onViewHolderRecycled() }

        super.onViewHolderRecycled()
    }

    /**
     * Passes the mute state to the media adapter.
     */
    open fun changeAudioState(mute: Boolean) {
        (mediaListView?.adapter as? PostLinksAdapter)?.changeAudioState(mute)
    }


}
