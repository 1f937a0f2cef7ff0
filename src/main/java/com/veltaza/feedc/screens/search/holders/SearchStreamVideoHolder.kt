/*
 * Shows one stream in the search results. bind copies the Stream's author, title, subtitle,
 * counters and follow and like state into the row's views, wires taps to the listener and builds a
 * media source, but starts no playback. tryToPlay then builds an ExoPlayer for that source and
 * registers the holder as its video and event listener, so size changes crop the texture and the
 * ready state hides the thumbnail. releasePlayback tears the player down and runs on both detach
 * and recycle. Like and unlike change the bound Stream's counters in place and then redraw the
 * like views.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.commentsLingvo
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.thumbnailImageView
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideThumbnail
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.sharesLingvo
import com.veltaza.feedc.extensions.showThumbnail
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.viewsLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.screens.search.OnSearchStreamClickListener
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.VideoPlayerManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener

/**
 * When onSearchStreamClickListener is null, the user, item, scale, options and share taps are left
 * unwired, and follow and like taps change nothing but may still show the unauthorized popup.
 * cellSoundStateChangeCallback gets true when a mute tap leaves the volume at 0.
 */
class SearchStreamVideoHolder(view: View,
                              private val context: Context,
                              private val onSearchStreamClickListener: OnSearchStreamClickListener?,
                              private val cellSoundStateChangeCallback: ((Boolean) -> Unit)?) :
    BaseViewHolder(view), VideoListener, Player.EventListener {

    //region #variables

    private val resources = this.context.resources

    /**
     * initLikes uses this pair for both the icon tint and the count text colour, picking the
     * second one when isLiked is 1.
     */
    private val defaultImageColorResID = R.color.videoGalleryTextDarkGray
    private val selectedImageColorResID = R.color.green

    /**
     * Both state drawables are transparent, so only the colours tell the liked state apart.
     */
    private val defaultStateDrawable = resources.getDrawableByID(android.R.color.transparent)
    private val selectedStateDrawable = resources.getDrawableByID(android.R.color.transparent)

    /**
     * Kept so player callbacks such as onTracksChanged and tryToPlay read the stream that was
     * bound last.
     */
    var stream: Stream? = null

    /**
     * Rebuilt on each bind and null when the URL cannot be parsed. tryToPlay creates no player
     * while it is null.
     */
    private var mediaSource: MediaSource? = null
    /**
     * tryToPlay creates player and trackSelector, and releasePlayback sets both back to null.
     */
    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * The video size after rotation is applied. releasePlayback sets it back to 0.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    var overlayView: View? = itemView.findViewById(R.id.overlay)

    var followButton: View? = itemView.findViewById(R.id.follow_button)
    var followIconView: ImageView? = itemView.findViewById(R.id.follow_icon)
    var followTextView: TextView? = itemView.findViewById(R.id.follow_text)

    var titleTextView: TextView? = itemView.findViewById(R.id.stream_title)
    var subtitleTextView: TextView? = itemView.findViewById(R.id.stream_subtitle)
    var userNameTextView: TextView? = itemView.findViewById(R.id.user_name)

    var streamPlayerView: PlayerView? = itemView.findViewById(R.id.stream_player_view)

    var optionsView: ImageView? = itemView.findViewById(R.id.options)

    var avatarView: ImageView? = itemView.findViewById(R.id.user_avatar)

    var likeButtonView: View? = itemView.findViewById(R.id.like_button)
    var likeStateView: View? = itemView.findViewById(R.id.like_state)
    var likeIconView: ImageView? = itemView.findViewById(R.id.like_icon)
    var likeCountView: TextView? = itemView.findViewById(R.id.like_count)

    var shareCountView: TextView? = itemView.findViewById(R.id.share_count)
    var shareButtonView: View? = itemView.findViewById(R.id.share_button)

    var commentsCountView: TextView? = itemView.findViewById(R.id.comments_count)

    /**
     * The scale, mute and quality buttons are looked up inside the player view's layout, not in
     * itemView.
     */
    var scaledImageButton: ImageView? = streamPlayerView?.findViewById(R.id.scale_button)
    var muteButton: ImageView? = streamPlayerView?.findViewById(R.id.mute_button)

    var streamMediaView: View? = itemView.findViewById(R.id.stream_media)
    var liveLabelView: TextView? = itemView.findViewById(R.id.stream_live_label)
    var qualityButton: ImageView? = streamPlayerView?.findViewById(R.id.settings_button)

    //endregion

    //region #fun

    fun bind(stream: Stream?) {

        this.stream = stream

        //region # init UI

        liveLabelView?.text = K.string.live().toUpperCase()

        // Gives the media box a 16:9 height from the screen width. For example, a 1080 px width
        // gives 607.5, which is truncated to 607 px.
        streamMediaView?.setHeightPX((getScreenWidth().toFloat() * 0.5625F).toInt())

        ImageUtils.loadAvatar(avatarView, stream?.user?.photo)

        userNameTextView?.let {
            it.text = stream?.user?.fullName
            it.verifyUser(stream?.user?.isVerified, stream?.user?.isPopular, stream?.user?.isRSS)
        }

        // The quality button does nothing until onTracksChanged attaches its handler for the new
        // player.
        qualityButton?.setOnClickListener(null)

        initFollowingState(stream)

        // An offline user gets the unauthorized popup, shown only when context is a BaseActivity.
        // The follow icon and text are not changed here; they change only when initFollowingState
        // runs again.
        followButton?.setOnClickListener {
            if (!SharedPreferenceManager.isOnline()) {
                val baseActivity = context as? BaseActivity<*>
                baseActivity?.let { activity -> DialogsManager.showUnauthorizedPopup(activity) }

            } else {
                onSearchStreamClickListener?.onStreamFollowClicked(stream)

            }
        }

        val title = stream?.title
        // A null or empty title hides the view instead of showing blank text.
        if (title?.isNotEmpty() == true) {
            titleTextView?.visible()
            titleTextView?.text = title
        } else {
            titleTextView?.gone()
        }

        initSubtitle(stream)

        initShares(stream)

        initComments(stream)

        initLikes(stream)

        if (onSearchStreamClickListener != null) {
            userNameTextView?.setOnClickListener {
                onSearchStreamClickListener.onStreamUserClicked(stream)
            }

            avatarView?.setOnClickListener {
                onSearchStreamClickListener.onStreamUserClicked(stream)
            }

            itemView.setOnClickListener {
                onSearchStreamClickListener.onStreamClicked(stream)
            }

            scaledImageButton?.setOnClickListener {
                onSearchStreamClickListener.onStreamClicked(stream)
            }

            optionsView?.setOnClickListener {
                onSearchStreamClickListener.onStreamOptionsClicked(stream)
            }
        }

        likeButtonView?.setOnClickListener {
            handleLike(stream)
        }

        // Resets the row to its idle look. The thumbnail stays in front of the texture until the
        // player reports STATE_READY, and the controller is raised above the thumbnail.
        scaledImageButton?.setImageResource(R.drawable.video_scale)
        streamPlayerView?.showThumbnail()
        streamPlayerView?.findViewById<View>(R.id.exo_controller)?.bringToFront()
        ImageUtils.loadImage(streamPlayerView?.thumbnailImageView, stream?.thumbnail)

        //endregion

        //region # prepare player

        var uri: Uri? = null
        // Cleared first so a recycled holder never keeps the previous stream's source when the new
        // URL fails to parse.
        mediaSource = null
        try {
            // Anything thrown while parsing is swallowed, which leaves uri null and mediaSource
            // null.
            uri = Uri.parse(stream?.streamUrl)
        } catch (ignored: Throwable) {
            // do nothing
        }
        if (uri != null) {
            mediaSource = VideoPlayerManager.getVideoMediaSource(uri, true)
        }

        //endregion
    }

    /**
     * Each call builds a new player from the current mediaSource. It returns at once when
     * SystemUtils.isAutoPlayWhileLTE() is false, and it swallows any exception, so a failure
     * leaves the holder without a player.
     */
    fun tryToPlay(playAfter: Boolean = true) {
        try {
            if (!SystemUtils.isAutoPlayWhileLTE()) return
            if (mediaSource != null) {
                trackSelector = VideoPlayerManager.getAdaptiveVideoTrackSelection(context)
                val exoPlayer = SimpleExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector!!)
                    .build()
                exoPlayer?.addVideoListener(this)
                // Video frames go to the R.id.texture view, which centerCropVideo later
                // transforms.
                exoPlayer.setVideoTextureView(containerView.findViewById(R.id.texture))
                player = exoPlayer
                streamPlayerView?.player = player
                // The tap turns sound off only when the volume is exactly 1, and turns it on for
                // any other value. The callback then reports the new muted state.
                muteButton?.setOnClickListener {
                    val exoPlayer = (player as? SimpleExoPlayer)
                    if (exoPlayer?.volume == 1F) {
                        soundOff()
                    } else {
                        soundOn()
                    }
                    cellSoundStateChangeCallback?.invoke(exoPlayer?.volume == 0F)
                }
                player?.addListener(this)
                // The non-null assertion holds because this branch runs only when mediaSource is
                // not null.
                player?.prepare(mediaSource!!)
                // When playAfter is false the player is prepared but waits paused.
                player?.playWhenReady = playAfter
                // The stream's isMuted flag sets the starting volume on every call, so it
                // overrides the mute button's last state.
                if (stream?.isMuted == true) {
                    soundOff()
                } else {
                    soundOn()
                }
            }
            // Connects the socket for the stream's id even when there was no media source to play.
            stream?.id?.let {
                SocketManager.streamConnect(it)
            }
        } catch (ignored: Throwable) {
            // do nothing
        }
    }

    /**
     * The quality menu is only enabled once tracks are known. The cached quality for this URL is
     * applied again on every track change.
     */
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super.onTracksChanged(trackGroups, trackSelections)
        qualityButton?.setOnClickListener {
            VideoPlayerManager.showQualitySetting(context, stream?.streamUrl, trackSelector)
        }
        VideoPlayerManager.tryToSetCachedQuality(stream?.streamUrl, trackSelector)
    }

    /**
     * With a rotation of 90 or 270 degrees the sides are swapped. For example, 1920x1080 at 90
     * degrees becomes 1080x1920 before cropping around the centre.
     */
    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        videoWidth = if (unappliedRotationDegrees % 180 == 0) width else height
        videoHeight = if (unappliedRotationDegrees % 180 == 0) height else width
        centerCropVideo(videoWidth, videoHeight, PointF(0.5F, 0.5F))
    }

    /**
     * Scales and shifts the TextureView content so the video fills the texture view with its aspect
     * ratio kept, cropping the overflow around focalRatio (0.5, 0.5 keeps the centre). Returns
     * without changes until both the video and the view have a non-zero size.
     */
    private fun centerCropVideo(videoWidth: Int, videoHeight: Int, focalRatio: PointF) {
        if (videoWidth <= 0 || videoHeight <= 0) return
        val textureView = containerView.findViewById<TextureView>(R.id.texture)
        val viewWidth = (textureView?.width ?: 0).toFloat()
        val viewHeight = (textureView?.height ?: 0).toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return

        val matrix = Matrix()
        // TextureView stretches the frame to fill the view, so scaling by video size over view
        // size first brings the content back to its own pixel size. The post operations below then
        // work from that size.
        matrix.setScale(videoWidth.toFloat() / viewWidth, videoHeight.toFloat() / viewHeight)

        val scale: Float
        // This is the video's width when it is scaled to the view's height.
        val newVideoWidth = videoWidth * (viewHeight / videoHeight)
        val translateX: Float
        val translateY: Float

        // If the video is at least as wide as the view at that height, the height is fitted and
        // the sides are cropped. For example, a 500x500 view and a 1280x720 video give a new width
        // of 888.9, a scale of 0.6944 and translateX = -(388.9 × 0.5) = -194.4.
        if (newVideoWidth >= viewWidth) {
            scale = viewHeight / videoHeight
            // The translation puts the left edge at that offset.
            translateX = -(newVideoWidth - viewWidth) * focalRatio.x
            translateY = 0f
        } else {
            // Otherwise the width is fitted and the overflow at the top and bottom is cropped.
            scale = viewWidth / videoWidth
            val newVideoHeight = videoHeight * scale
            translateX = 0f
            // Example: view 1000x500, video 1280x720: scale = 0.78125, new height 562.5, top
            // offset -31.25.
            translateY = -(newVideoHeight - viewHeight) * focalRatio.y
        }
        // Scaling comes before translating, so the offsets are in view pixels.
        matrix.postScale(scale, scale)
        matrix.postTranslate(translateX, translateY)
        textureView?.setTransform(matrix)
    }

    /**
     * If there is no player, or it is not a SimpleExoPlayer, the volume is not touched but the
     * icon still changes. The same holds for soundOff.
     */
    fun soundOn() {
        (player as? SimpleExoPlayer)?.volume = 1F
        muteButton?.setImageResource(R.drawable.video_sound_on)
    }

    fun soundOff() {
        (player as? SimpleExoPlayer)?.volume = 0F
        muteButton?.setImageResource(R.drawable.video_sound_off)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // The thumbnail comes back only through releasePlayback or the next bind.
        if (playbackState == Player.STATE_READY) {
            streamPlayerView?.hideController()
            streamPlayerView?.hideThumbnail()
        }
    }

    /**
     * Pauses before releasing. The finally block resets the fields and restores the thumbnail even
     * if release throws. With no player, only that reset has any effect. mediaSource is kept, so
     * tryToPlay can run again without a new bind.
     */
    fun releasePlayback() {
        player?.playWhenReady = false
        try {
            (player as? SimpleExoPlayer)?.removeVideoListener(this)
            player?.removeListener(this)
            player?.release()
        } finally {
            videoHeight = 0
            videoWidth = 0
            qualityButton?.setOnClickListener(null)
            streamPlayerView?.showThumbnail()
            player = null
            trackSelector = null
        }
    }

    override fun onViewHolderDetached() {
        super.onViewHolderDetached()
        // Playback stops as soon as the row leaves the screen, not only when the holder is
        // recycled.
        releasePlayback()
    }

    override fun onViewHolderRecycled() {
        // The image loads are cleared before the base recycle and the player release run.
        ImageUtils.clearResources(streamPlayerView?.thumbnailImageView)
        ImageUtils.clearResources(avatarView)

        super.onViewHolderRecycled()
        releasePlayback()
    }

    /**
     * An offline user gets the popup and no change. With a null listener nothing changes either.
     * Otherwise the counters and views are updated first, and then the listener is told to vote or
     * downvote.
     */
    private fun handleLike(stream: Stream?) {
        if (!SharedPreferenceManager.isOnline()) {
            val baseActivity = context as? BaseActivity<*>
            baseActivity?.let {
                DialogsManager.showUnauthorizedPopup(it)
            }
            return
        }
        onSearchStreamClickListener?.let {
            if (stream?.isLiked == 1) {
                removeLike(stream)
                it.onStreamDownvoteClicked(stream)

            } else {
                like(stream)
                onSearchStreamClickListener.onStreamVoteClicked(stream)

            }
        }
    }

    fun like(stream: Stream?) {
        // Counters go up only when isLiked is exactly 0, so a null isLiked is set to 1 with the
        // counts left as they are. A null counter stays null, and a count of 4 becomes 5.
        if (stream != null && stream.isLiked == 0) {
            val votes = stream.votes
            stream.votes = if (votes != null) votes + 1 else null

            val likesCount = stream.likesCount
            stream.likesCount = if (likesCount != null) likesCount + 1 else null

            val likeCount = stream.user?.likeCount
            stream.user?.likeCount = if (likeCount != null) likeCount + 1 else null
        }
        stream?.isLiked = 1
        initLikes(stream)
    }

    /**
     * Every non-null counter goes down by one without checking the previous like state, and then
     * isLiked becomes 0.
     */
    fun removeLike(stream: Stream?) {
        val votes = stream?.votes
        stream?.votes = if (votes != null) votes - 1 else null

        val likesCount = stream?.likesCount
        stream?.likesCount = if (likesCount != null) likesCount - 1 else null

        val likeCount = stream?.user?.likeCount
        stream?.user?.likeCount = if (likeCount != null) likeCount - 1 else null

        stream?.isLiked = 0
        initLikes(stream)
    }

    fun initLikes(stream: Stream?) {
        // A null, zero or negative count shows the single vote1 label. A positive count shows the
        // formatted number followed by the capitalized word from votesLingvo.
        if ((stream?.likesCount ?: 0) > 0) {
            likeCountView?.text = "${stream?.likesCount?.bigNumberFormat()} ${stream?.likesCount?.votesLingvo()?.capitalize()}"
        } else {
            likeCountView?.setText(K.string.vote1())
        }

        // Only isLiked equal to 1 counts as liked. Null and any other value get the default
        // colours.
        if (stream?.isLiked == 1) {
            likeStateView?.background = selectedStateDrawable
            likeIconView?.setImageColorResId(selectedImageColorResID)
            likeCountView?.setTextColor(resources.getColor(selectedImageColorResID))
        } else {
            likeStateView?.background = defaultStateDrawable
            likeIconView?.setImageColorResId(defaultImageColorResID)
            likeCountView?.setTextColor(resources.getColor(defaultImageColorResID))
        }
    }

    fun initComments(stream: Stream?) {
        // Uses the same rule as likes, with Long counts: zero or null shows comment1.
        if ((stream?.commentsCount ?: 0L) > 0L) {
            commentsCountView?.text = "${stream?.commentsCount?.bigNumberFormat()} ${stream?.commentsCount?.commentsLingvo()?.capitalize()}"
        } else {
            commentsCountView?.setText(K.string.comment1())
        }
    }

    fun initShares(stream: Stream?) {
        // Zero or null shows share1.
        if ((stream?.sharesCount ?: 0L) > 0L) {
            shareCountView?.text = "${stream?.sharesCount?.bigNumberFormat()} ${stream?.sharesCount?.sharesLingvo()?.capitalize()}"
        } else {
            shareCountView?.setText(K.string.share1())
        }

        // The share tap is wired here, not in bind, and only when a listener exists.
        if (onSearchStreamClickListener != null) {
            shareButtonView?.setOnClickListener {
                onSearchStreamClickListener.onStreamShareClicked(stream)
            }
        }
    }

    fun initFollowingState(stream: Stream?) {
        // Only isFollowing equal to 1 shows the grey done state. Null or any other value shows the
        // white follow icon.
        if (stream?.user?.isFollowing == 1) {
            followIconView?.setImageResource(R.drawable.ic_done)
            followIconView?.setImageColorResId(R.color.textNotActive)
            followTextView?.setTextColor(resources.getColor(R.color.textNotActive))
            followTextView?.setText(K.string.following())
        } else {
            followIconView?.setImageResource(R.drawable.ic_follow_user)
            followIconView?.setImageColor(Color.WHITE)
            followTextView?.setTextColor(Color.WHITE)
            followTextView?.setText(K.string.follow())
        }
    }

    /**
     * Joins the view count, the place name and the relative time, with " · " placed before the
     * second and third parts. A part whose value is null is left out.
     */
    fun initSubtitle(stream: Stream?) {
        val subTitle = StringBuilder()
        stream?.viewsCount?.let { views ->
            subTitle.append(views.bigNumberFormat()).append(" ").append(views.viewsLingvo())
        }
        stream?.place?.let {
            it.name?.let { name ->
                subTitle.append(" · ").append(name)
            }
        }
        stream?.timestamp?.let {
            // The timestamp is multiplied by 1000 before getRelativeTime, so it is treated as
            // seconds.
            subTitle.append(" · ").append(DateUtils.getRelativeTime(it * 1000))
        }
        subtitleTextView?.text = subTitle
    }

    //endregion
}
