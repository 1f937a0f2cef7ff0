/*
 * Binds a feed post that carries a video into a card with an author row and follow toggle, title
 * and text, a combined upvote and comment line, a view counter and one inline video player sized
 * to the clip. bind runs the PostHolder binding first, then sets the view counter and the follow
 * state and installs the follow click handler. The overridden hooks give PostHolder this card's
 * subtitle, like colours, text, container sizing and media. videoViewHolder is created in
 * setMediaAttachments and receives the attach, detach, recycle, play, stop and mute calls passed
 * in from the list. Recycling drops it, so a later bind must create it again.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.commentsLingvo
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.viewsLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.media.FeedVideoViewHolder
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import kotlin.math.min

/**
 * onVideoCompletion and cellSoundStateChangeCallback are used only when building the
 * FeedVideoViewHolder in setMediaAttachments; the other listeners also go to PostHolder.
 */
class VideoPostHolder(
	private val context: Context,
	view: View,
	private val onAttachmentClickListener: OnFeedAttachmentClickListener?,
	private val onPostClickListener: OnPostClickListener?,
	private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
	private var onVideoCompletion: (() -> Unit)? = null,
	private val cellSoundStateChangeCallback: ((Boolean) -> Unit)?
) : PostHolder(context, view, onAttachmentClickListener, onPostClickListener, attachmentsViewPool) {

	/**
	 * Stays null until a post with a video attachment is bound to a layout that has a video
	 * container, and becomes null again on recycle; every call through it is a safe call, so it
	 * does nothing while null.
	 */
	var videoViewHolder: FeedVideoViewHolder? = null

	private val defaultImageColorResID = R.color.videoGalleryTextDarkGray
	private val selectedImageColorResID = R.color.green
	/**
	 * Both state drawables are transparent, so a liked and an unliked post differ only by the
	 * green or gray tint on the icon and count.
	 */
	private val defaultStateDrawable = resources.getDrawableByID(android.R.color.transparent)
	private val selectedStateDrawable = resources.getDrawableByID(android.R.color.transparent)

	var overlayView: View? = null
	var followButton: View? = null
	var followIconView: ImageView? = null
	var followTextView: AppCompatTextView? = null
	var videoContainer: View? = null

	override fun getDefaultImageColorResID(): Int = defaultImageColorResID

	override fun getSelectedImageColorResID(): Int = selectedImageColorResID

	override fun getDefaultStateDrawable(): Drawable? = defaultStateDrawable

	override fun getSelectedStateDrawable(): Drawable? = selectedStateDrawable

	init {
		overlayView = itemView.findViewById(R.id.authorSubView)
		followButton = itemView.findViewById(R.id.followButton)
		followIconView = itemView.findViewById(R.id.followIcon)
		followTextView = itemView.findViewById(R.id.followTextView)
		videoContainer = itemView.findViewById(R.id.video_container)

		// The lambda reads post when the click happens, so it reports the post bound at that
		// moment, not the one present at construction.
		subtitleView?.setOnClickListener { onPostClickListener?.onPostLocationClicked(post) }
	}

	override fun bind(post: PostModel?) {
		super.bind(post)
		initViews(post)
		likePanelView?.visible()
		initFollowingState(post)
		followButton?.setOnClickListener {
			if (!SharedPreferenceManager.isOnline()) {
				// When offline, the popup is shown only if the context is a BaseActivity;
				// otherwise the click is ignored.
				DialogsManager.showUnauthorizedPopup(context as? BaseActivity<*> ?: return@setOnClickListener)
				return@setOnClickListener
			} else {
				// The listener receives the wanted new state (true to follow when not yet
				// following); the local flag is then flipped and the button redrawn without
				// waiting for any result. With no user id, nothing happens.
				post?.user?.userId?.let { userId ->
					onPostClickListener?.onPostUserFollowClicked(userId, post?.user?.isFollowing != true)
					post?.user?.isFollowing = post?.user?.isFollowing != true
					initFollowingState(post)
				}
			}
		}
	}

	override fun initUserInfo(post: PostModel?) {
		super.initUserInfo(post)
		usernameView?.setTextAsync(post?.user?.displayName)
		usernameView?.verifyUser(post?.user?.isVerified == true, post?.user?.isPopular == true, post?.user?.isRss == true)
		ImageUtils.loadAvatar(avatarView, post?.user?.photoUrl)
	}

	/**
	 * Joins the parts with " · " only between non-empty parts, for example place, relative date
	 * and the sponsored label. Any non-null sponsored value adds the label.
	 */
	override fun getSubtitle(post: PostModel?): CharSequence {
		val subtitle = StringBuilder()
		post?.location?.placeName?.let { subtitle.append(it) }
		post?.createDate?.let {
			if (subtitle.isNotEmpty()) {
				subtitle.append(" · ")
			}
			subtitle.append(DateUtils.getRelativeTime(it))
		}

		if (post?.sponsored != null) {
			if (subtitle.isNotEmpty()) {
				subtitle.append(" · ")
			}

			subtitle.append(K.string.sponsored())
		}
		return subtitle.toString()
	}

	override fun initLikes(post: PostModel?) {
		if (post?.isUpvoted == true) {
			likeStateView?.background = getSelectedStateDrawable()
			likeIconView?.setImageColorResId(getSelectedImageColorResID())
			likeCountView?.setTextColor(resources.getColor(getSelectedImageColorResID()))
		} else {
			likeStateView?.background = getDefaultStateDrawable()
			likeIconView?.setImageColorResId(getDefaultImageColorResID())
			likeCountView?.setTextColor(resources.getColor(getDefaultImageColorResID()))
		}
		// With 1200 upvotes and 3 comments the line reads the formatted vote count with its word,
		// then " · ", then the comment count with its word. With neither, the text is empty.
		val viewsText = StringBuilder()
		val upvotes = post?.upvoteCount ?: 0
		val commentsCount = post?.commentAmount ?: 0
		if (upvotes > 0) {
			viewsText.append(upvotes.bigNumberFormat() + " " + upvotes.votesLingvo())
		}
		if (commentsCount > 0) {
			if (viewsText.isNotEmpty()) {
				viewsText.append(" · ")
			}
			viewsText.append(commentsCount.bigNumberFormat() + " " + commentsCount.commentsLingvo())
			onPostClickListener?.let { upvotersText?.setOnClickListener { onPostClickListener?.onPostCommentsClicked(post) } }
		} else {
			// Clears the handler when there are no comments, so a reused view does not open
			// comments for an earlier post.
			upvotersText?.setOnClickListener(null)
		}

		upvotersText?.setTextAsync(viewsText.toString())
		checkIfNeedRemoveFooterView(post)
	}

	private fun initViews(post: PostModel?) {
		// The elvis operator binds tighter than >=, so a missing count is treated as 0. 99 views
		// hide the counter and 100 show it.
		if (post?.viewCount ?: 0 >= 100) {
			viewsCountView?.visible()
			viewsCountView?.setTextAsync("${post?.viewCount?.bigNumberFormat()} ${post?.viewCount?.viewsLingvo()?.capitalize()}")
		} else {
			viewsCountView?.gone()
		}
		checkIfNeedRemoveFooterView(post)
	}

	fun initFollowingState(post: PostModel?) {
		// Hides the button on the user's own post. It is also hidden when the post has no user id
		// and no current user model is loaded, because both sides are then null.
		if (post?.user?.userId == ConfigManager.getUserModel()?.id) {
			followButton?.gone()
		} else {
			followButton?.visible()
			if (post?.user?.isFollowing == true) {
				followIconView?.setImageResource(R.drawable.ic_done)
				followIconView?.setImageColorResId(R.color.textNotActive)
				followTextView?.setTextColor(resources.getColor(R.color.textNotActive))
				followTextView?.setTextAsync(K.string.following())
			} else {
				followIconView?.setImageResource(R.drawable.ic_follow_user)
				followIconView?.setImageColor(Color.WHITE)
				followTextView?.setTextColor(Color.WHITE)
				followTextView?.setTextAsync(K.string.follow())
			}
		}
	}

	override fun initUiType(post: PostModel?) {
		// Every post in this holder is treated as the large layout.
		isBig = true
	}

	override fun initText(post: PostModel?) {
		// The line limit comes from getTitleLinesCount, which returns 1 here.
		postTitleView?.maxLines = getTitleLinesCount(post)
		if (post?.title?.isNotEmpty() == true) {
			postTitleView?.visible()
			postTitleView?.setTextAsync(post.title ?: "")
		} else {
			postTitleView?.gone()
		}

		if (post?.postFormatText?.isNotEmpty() == true) {
			postTextView?.visible()
			postTextView?.setTextAsync(post.postFormatText ?: "")
		} else {
			postTextView?.gone()
		}
	}

	override fun resizeAttachmentList() {
		// Only the first attachment whose linkType is the video value sets the size. With no
		// video, the container collapses to 0 px.
		val rawVideoMedia = post?.mediaAttachments?.firstOrNull { it.linkType == MediaType.VIDEO.value }
		if (rawVideoMedia != null) {
			val videoWidth = rawVideoMedia.width
			val videoHeight = rawVideoMedia.height

			 if (videoWidth > 0 && videoHeight > 0) {
				 // Fit to screen width, capped by the screen height minus seven nav bar heights
				 val height = (videoHeight * getScreenWidth() / videoWidth.toFloat()).toInt()
				 // For a 1920×1080 clip on a 1080 px wide screen the fitted height is
				 // 1080·1080/1920 = 607 px, which is then limited to the screen height minus seven
				 // navBarHeight dimensions.
				 val maxHeight = getScreenHeight() - (resources.getDimensionPixelSize(R.dimen.navBarHeight) * 7)
				 videoContainer?.setHeightPX(min(height, maxHeight))
			 } else {
				 // Without usable dimensions the container gets 60% of the screen width, for
				 // example 648 px on a 1080 px screen.
				 videoContainer?.setHeightPX((getScreenWidth() * 0.6f).toInt())
			}
		} else {
			videoContainer?.setHeightPX(0)
		}
	}

	override fun setMediaAttachments(post: PostModel?) {
		// Builds a new FeedVideoViewHolder on every bind and binds it with a one-element list that
		// holds only the first video attachment.
		val rawVideoMedia = post?.mediaAttachments?.firstOrNull { it.linkType == MediaType.VIDEO.value }
		if (rawVideoMedia != null && videoContainer != null) {
			videoViewHolder = FeedVideoViewHolder(context, AttachmentParentScreen.VIDEO_GALLERY, videoContainer!!, onAttachmentClickListener, onVideoCompletion, cellSoundStateChangeCallback).apply {
				val list = listOf(rawVideoMedia)
				bind(list, post?.id, 0, list.size, 0)
			}
		}
	}

	override fun checkIfNeedRemoveFooterView(post: PostModel?) {
		// Counts compare against exactly 0, so a null upvote or comment count keeps the footer
		// visible.
		if (post?.upvoteCount == 0 && post?.commentAmount == 0 && (post?.viewCount ?: 0) < 100) {
			footerView?.gone()
		} else {
			footerView?.visible()
		}
	}

	override fun stopVideo(destroy: Boolean) {
		videoViewHolder?.releasePlayback(destroy)
	}

	override fun tryToPlayVideo(urlAndPositionMs: Pair<String, Int>?, playAfterPrepared: Boolean) {
		// The start position is set only when the requested url equals the attached video's url;
		// otherwise play is tried from whatever position the attachment already holds.
		if (videoViewHolder?.videoAttachment?.url == urlAndPositionMs?.first) {
			videoViewHolder?.videoAttachment?.currentDurationMillis = if (urlAndPositionMs != null && urlAndPositionMs.second != null) urlAndPositionMs.second!!.toLong() else 0
		}
		videoViewHolder?.tryToPlay(playAfterPrepared, true)
	}

	override fun onViewHolderAttached() {
		// On attach the base work runs before the video's; on detach the order is reversed.
		super.onViewHolderAttached()
		videoViewHolder?.onViewHolderAttached()
	}

	override fun onViewHolderDetached() {
		videoViewHolder?.onViewHolderDetached()
		super.onViewHolderDetached()
	}

	override fun onViewHolderRecycled() {
		videoViewHolder?.onViewHolderRecycled()
		// Dropping the reference keeps a recycled card from controlling the old player until
		// setMediaAttachments builds a new one.
		videoViewHolder = null
		super.onViewHolderRecycled()
	}

	override fun changeAudioState(mute: Boolean) {
		// true mutes and false unmutes the current player, if one exists.
		if (mute) {
			videoViewHolder?.soundOff()
		} else {
			videoViewHolder?.soundOn()
		}
	}

	override fun getTitleLinesCount(post: PostModel?): Int {
		return 1
	}

}
