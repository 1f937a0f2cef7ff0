/*
 * Binds a live-stream feed row and runs its muted autoplay preview. bind fills the texts and
 * thumbnail and builds a media source from the stream URL, but starts no playback. tryToPlay then
 * builds an ExoPlayer, attaches it to the PlayerView, starts it muted and tells SocketManager the
 * stream id. The holder registers itself as the player's listener, so onPlayerStateChanged hides
 * the loader and thumbnail once the player reaches READY. The prepared and preparing flags block a
 * second player until releasePlayback clears them; detach, recycle and a failed start all call
 * releasePlayback.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.viewersLingvo
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.VideoPlayerManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener

import kotlinx.android.extensions.LayoutContainer

class StreamHolder(private val context: Context, override val containerView: View) : BaseViewHolder(containerView), LayoutContainer, VideoListener, Player.EventListener {

    var stream: Stream? = null

    fun updateStreamStats(stream: Stream?) {

        // Public so the viewer count can be refreshed alone; bind also calls it.
        containerView.findViewById<TextView>(R.id.views_count)?.text = "${stream?.viewsCount?.bigNumberFormat()} ${stream?.viewsCount?.viewersLingvo()}"
    }

    fun bind(stream: Stream?) {

        this.stream = stream

        updateStreamStats(stream)

        // A reused holder may still have the loader shown or the thumbnail hidden from an earlier
        // stream's playback, so both are reset here.
        containerView.findViewById<ProgressBar>(R.id.stream_loader)?.gone()
        containerView.findViewById<ImageView>(R.id.stream_thumbnail)?.visible()
        ImageUtils.loadImage(containerView.findViewById<ImageView>(R.id.stream_thumbnail), stream?.thumbnail)
        containerView.findViewById<TextView>(R.id.live_label)?.text = K.string.live().toUpperCase()
        containerView.findViewById<TextView>(R.id.stream_title)?.text = stream?.title



        containerView.findViewById<TextView>(R.id.stream_username)?.text = stream?.user?.fullName
        containerView.findViewById<TextView>(R.id.stream_username)?.verifyUser(
                stream?.user?.isVerified,
                stream?.user?.isPopular,
                stream?.user?.isRSS
        )

        containerView.findViewById<TextView>(R.id.stream_place_name)?.text = "· ${stream?.place?.name}"

        // Drops the mute handler from an earlier binding; tryToPlay sets a new one only once a
        // player exists.
        containerView.findViewById<ImageView>(R.id.mute_button)?.setOnClickListener(null)

        // Any parse failure yields a null uri, which leaves mediaSource null, so tryToPlay returns
        // early without creating a player.
        val uri = try {
            Uri.parse(stream?.streamUrl)
        } catch (e: Exception) {
            null
        } catch (e: Throwable) {
            null
        }

        // Cleared first so a stream with no usable URL does not keep the previous row's source.
        mediaSource = null
        if (uri != null) {
            mediaSource = VideoPlayerManager.getVideoMediaSource(uri, true)
        }

        // For "tv" streams the count is made invisible, which keeps its layout space, instead of
        // gone.
        if (stream?.streamType == "tv") {
            containerView.findViewById<TextView>(R.id.views_count)?.invisible()
        } else {
            containerView.findViewById<TextView>(R.id.views_count)?.visible()
        }
    }

    private var mediaSource: MediaSource? = null
    private var player: ExoPlayer? = null
    /**
     * prepared is set when the player reaches STATE_READY and preparing right after prepare();
     * releasePlayback resets both.
     */
    private var prepared = false
    private var preparing = false

    fun tryToPlay() {
        try {
            // Returns if SystemUtils disallows autoplay, or if a player is already preparing or
            // ready, so repeated calls do not stack players.
            if (SystemUtils.isAutoPlayWhileLTE().not()
                    || prepared
                    || preparing) return
            val mediaSource = mediaSource ?: return
            val trackSelector = VideoPlayerManager.getAdaptiveVideoTrackSelection(context)
            val newPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
            newPlayer.addVideoListener(this)
            player = newPlayer

            containerView.findViewById<PlayerView>(R.id.stream_video)?.player = player
            containerView.findViewById<ImageView>(R.id.mute_button)?.setOnClickListener {
                // Volume 1f means audible, so a click mutes; any other volume unmutes.
                if (player.let { it as? SimpleExoPlayer }?.volume == 1f) {
                    soundOff()
                } else {
                    soundOn()
                }
            }

            player?.addListener(this)
            player?.prepare(mediaSource)
            // Set only after prepare() returns; if prepare() throws, the catch releases the player
            // and the flags stay false.
            preparing = true
            player?.playWhenReady = true

            // The socket is told only when the stream has an id.
            stream?.id?.toLong()?.let { streamId ->
                SocketManager.streamConnect(streamId)
            }

            // Autoplay starts muted
            soundOff()

        } catch (ex: Throwable) {
            // A failure anywhere in setup releases the partly built player and resets the flags,
            // so a later tryToPlay call can retry.
            Log.e("StreamHolder", "Stream playback could not start", ex)
            releasePlayback()
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Only buffering and ready change the UI; other states leave the loader as it is.
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                containerView.findViewById<ProgressBar>(R.id.stream_loader)?.visible()
            }
            Player.STATE_READY -> {
                prepared = true
                preparing = false
                containerView.findViewById<ProgressBar>(R.id.stream_loader)?.gone()
                // Hiding the thumbnail shows the video that is now playing underneath it.
                containerView.findViewById<ImageView>(R.id.stream_thumbnail)?.gone()
            }
        }
    }

    fun soundOn() {
        // The safe cast makes this a no-op when there is no player, but the icon still changes.
        player.let { it as? SimpleExoPlayer }?.volume = 1f
        containerView.findViewById<ImageView>(R.id.mute_button)?.setImageResource(R.drawable.video_sound_on)
    }

    fun soundOff() {
        player.let { it as? SimpleExoPlayer }?.volume = 0f
        containerView.findViewById<ImageView>(R.id.mute_button)?.setImageResource(R.drawable.video_sound_off)
    }

    override fun onViewHolderDetached() {
        releasePlayback()
        super.onViewHolderDetached()
    }

    override fun onViewHolderRecycled() {
        // The thumbnail image is cleared first; releasePlayback then makes the view visible again
        // for the next bind.
        ImageUtils.clearResources(containerView.findViewById<ImageView>(R.id.stream_thumbnail))
        releasePlayback()
        super.onViewHolderRecycled()
    }

    /**
     * The finally block resets the flags and shows the thumbnail even if releasing throws,
     * returning the holder to the state bind leaves it in.
     */
    fun releasePlayback() {
        containerView.findViewById<ProgressBar>(R.id.stream_loader)?.gone()
        try {
            player?.playWhenReady = false
            containerView.findViewById<ImageView>(R.id.mute_button)?.setOnClickListener(null)
            player.let { it as? SimpleExoPlayer }?.removeVideoListener(this)
            player?.removeListener(this)
            player?.release()
            player = null
        } finally {
            preparing = false
            prepared = false
            containerView.findViewById<ImageView>(R.id.stream_thumbnail)?.visible()
        }
    }
}
