/*
 * Pages a list of media items in a ViewPager, giving each page a zoomable photo view, an inflated
 * ExoPlayer view, or a frame holding a YouTube player view, chosen by media type. Each page view
 * is tagged with its position so that later calls can find it among the pager's children. When
 * showAttachment runs, it first releases the video and YouTube players of every other position,
 * then starts playback or resets zoom for the chosen page. Building a page never starts playback
 * by itself, so callers must call showAttachment whenever a page becomes current.
 */
package com.veltaza.feedc.screens.media

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.veltaza.feedc.R
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.VideoPlayerManager
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView

class MediaViewerAdapter(
    private val context: Context,
    private val mediaList: List<MediaViewerModel>,
    private val pagerView: ViewPager?
) : PagerAdapter() {

    /**
     * Holds YouTube players by page position, and gets an entry only after initialization
     * succeeds; stopYoutubeVideoExcept releases and removes the entries for other positions.
     */
    private val youtubePlayersMap = HashMap<Int, YouTubePlayer?>()

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object is the view that instantiateItem returns, so the view matches only
        // itself.
        return `object` == view
    }

    override fun getCount(): Int = mediaList.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val attachment = mediaList[position]

        // Any media type value other than photo or video gets the YouTube layout.
        val view = when (attachment.mediaType) {
            MediaType.PHOTO.value -> {
                PhotoView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageUtils.loadImage(this, attachment.url)
                }
            }
            MediaType.VIDEO.value -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_media_viewer_video, container, false) as PlayerView

            }
            else -> {
                val frameLayout = FrameLayout(context)

                val youtubePlayerView = YouTubePlayerView(frameLayout.context)
                // Full width with wrapped height and centre gravity keeps the player vertically
                // centred in the full-size frame.
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER
                frameLayout.addView(youtubePlayerView, params)

                frameLayout
            }
        }
        // The tag lets the show/stop methods find the page view for a position
        view.tag = position

        // An addView index must lie between zero and childCount, so a larger position appends
        // instead. For example, with two children, position 3 appends and position 1 inserts at
        // index 1.
        if (position > container.childCount) {
            container.addView(view)
        } else {
            container.addView(view, position)
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as? View)
    }

    /**
     * Clears other pages before preparing this one, so at most the players for this position stay
     * live.
     */
    fun showAttachment(position: Int) {
        val attachment = mediaList[position]

        stopVideoExcept(position)
        stopYoutubeVideoExcept(position)

        when (attachment.mediaType) {
            MediaType.VIDEO.value -> {
                initVideoForTagPosition(position)
            }
            MediaType.PHOTO.value -> {
                initPhotoForTagPosition(position)
            }
            else -> {
                initYouTubeVideo(position)
            }
        }
    }

    /**
     * Resets the zoom to 1 without animation, so a photo the user had zoomed shows unzoomed when
     * its page is shown again.
     */
    private fun initPhotoForTagPosition(position: Int) {
        pagerView?.children?.forEach {
            if (it is PhotoView && it.tag == position) {
                it.setScale(1.0f, false)
            }
        }
    }

    private fun initVideoForTagPosition(position: Int) {
        val attachment = mediaList[position]
        pagerView?.children?.forEach {
            if (it is PlayerView && it.tag == position) {
                // Errors from parsing the URL or building the player are swallowed, which leaves
                // the view without a new player.
                runCatching {
                    val uri = Uri.parse(attachment.url)
                    runCatching {
                        val videoMediaSource =
                            VideoPlayerManager.getVideoMediaSource(
                                uri,
                                attachment.isStream
                            )
                        // A new player is built each time this page is shown, because
                        // stopVideoExcept releases the players of pages that are left.
                        val player = SimpleExoPlayer.Builder(context)
                            .setTrackSelector(VideoPlayerManager.getAdaptiveVideoTrackSelection(context))
                            .setLoadControl(VideoPlayerManager.getExoPlayerLoadControl())
                            .build()
                        player.prepare(videoMediaSource)
                        player.playWhenReady = true
                        it.player = player
                    }
                }
            }
        }
    }

    /**
     * Releases a player rather than only pausing it, so showing that page again builds a fresh
     * player in initVideoForTagPosition.
     */
    fun stopVideoExcept(position: Int) {
        pagerView?.children?.forEach {
            if (it is PlayerView && it.tag != position) {
                runCatching {
                    it.player?.playWhenReady = false
                    it.player?.release()
                }
            }
        }
    }

    private fun initYouTubeVideo(position: Int) {
        val attachment = mediaList[position]
        pagerView?.children?.forEach {
            // Matches the structure built in the YouTube branch of instantiateItem, which is a
            // frame whose first child is the player view.
            if (it is FrameLayout && it.tag == position && it.childCount > 0 && it.getChildAt(0) is YouTubePlayerView) {
                val youtubePlayerView = it.getChildAt(0) as YouTubePlayerView
                youtubePlayerView.initialize(
                    context.getString(R.string.youtube_player_api_key),
                    object : YouTubePlayer.OnInitializedListener {
                        override fun onInitializationSuccess(
                            platformYouTubePlayer: YouTubePlayer.Provider?,
                            youtubePlayer: YouTubePlayer?,
                            wasRestored: Boolean
                        ) {
                            // The position captured from the enclosing call becomes the key, so a
                            // later stopYoutubeVideoExcept can release this player.
                            youtubePlayersMap[position] = youtubePlayer

                            if (attachment.url != null) {
                                val videoId = getVideoId(attachment.url!!)
                                // cueVideo loads the video without starting playback.
                                youtubePlayer?.cueVideo(videoId)
                            }
                        }

                        override fun onInitializationFailure(
                            platformYouTubePlayer: YouTubePlayer.Provider?,
                            result: YouTubeInitializationResult?
                        ) {
                        }
                    })
            }
        }
    }

    private fun getVideoId(link: String): String {
        val uri = Uri.parse(link)
        val parameterList = uri.queryParameterNames
        val path = uri.path
        var videoId = ""

        if (TextUtils.isEmpty(videoId)) {
            if (parameterList.contains("v")) {
                videoId = uri.getQueryParameter("v")!!
            }
        }

        if (path != null && TextUtils.isEmpty(videoId)) {
            if (path.contains("/v/") || path.contains("/embed/")) {
                videoId = path.substring(path.lastIndexOf("/") + 1)
            }
        }

        if (TextUtils.isEmpty(videoId)) {
            if (link.contains("youtu.be")) {
                val start = link.lastIndexOf("/") + 1
                videoId = link.substring(start)
            }
        }

        return videoId
    }

    fun stopYoutubeVideoExcept(position: Int) {
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        val iterator = youtubePlayersMap.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key != position) {
                runCatching {
                    entry.value?.release()
                }
                // The entry is removed even if release throws, so the map never keeps a player
                // whose release was attempted.
                iterator.remove()
            }
        }
    }

}
