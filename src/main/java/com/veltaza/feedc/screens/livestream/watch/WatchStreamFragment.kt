/*
 * Plays one live stream in an ExoPlayer and shows its info and chat in a two-tab bottom sheet
 * below the video; in landscape the sheet gives way to a full-size player. The presenter holds the
 * stream and the current playlist URL (streamURL), and initPlayer always builds a fresh player
 * from that URL. Rewinding rewrites streamURL to an archive window and rebuilds the player, and
 * returnToLiveState or setStreamInfo put the live URL back. isLive, startRewindTimeSeconds, player
 * and trackSelector are shared by these paths. releasePlayer must run before a player is rebuilt,
 * which initPlayer does itself.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.UpdateStreamStatsEvent
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.followersLingvo
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.getStatusBarHeight
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.isLandscape
import com.veltaza.feedc.extensions.isPortrait
import com.veltaza.feedc.extensions.replaceLatPathSegment
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setMarginsPx
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.showRotateView
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.viewersLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.livestream.adapter.StreamMessageAdapter
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.utils.AudioManager
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.VideoPlayerManager
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.ui.KeyboardHeightObserver
import com.veltaza.feedc.utils.ui.KeyboardHeightProvider
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.joooonho.SelectableRoundedImageView
import com.nex3z.flowlayout.FlowLayout
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own player, video, tab, keyboard, scrub and progress listener, so each of those
 * callbacks below works on the fields of this one instance.
 */
class WatchStreamFragment : BaseFragment<WatchStreamActivity, WatchStreamPresenter>(), WatchStreamView, VideoListener,
        Player.EventListener, TabLayout.OnTabSelectedListener, KeyboardHeightObserver, TimeBar.OnScrubListener,
        PlayerControlView.ProgressUpdateListener {
    companion object {

        /**
         * Bundle key for the Parcelable stream, written by newInstance and read back in
         * onViewCreated.
         */
        const val STREAM_EXTRA = "stream"

        /**
         * Passes the stream through fragment arguments rather than a field, so it is still there
         * when the system recreates the fragment.
         */
        fun newInstance(stream: Stream): WatchStreamFragment {
            val fragment = WatchStreamFragment()
            val args = Bundle()
            args.putParcelable(STREAM_EXTRA, stream)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Lives only while the fragment is visible: created in onFragmentVisible, closed and nulled in
     * onFragmentHidden.
     */
    private var keyboardHeightProvider: KeyboardHeightProvider? = null

    private var streamMessageAdapter: StreamMessageAdapter? = null

    /**
     * Kept across initPlayer calls: a later call whose URL can't be parsed plays this last source
     * again.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Rebuilt on every initPlayer and nulled in releasePlayer, so quality callbacks read whichever
     * selector belongs to the current player.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private var player: ExoPlayer? = null

    /**
     * Stays null until initTextFieldsRemote runs, which is why every use is a safe call.
     */
    private var bottoSheetBehaviour: BottomSheetBehavior<*>? = null

    /**
     * These controller views are looked up once in onViewCreated inside the PlayerView, and stay
     * null if that layout lacks them.
     */
    private var muteButton: ImageView? = null
    private var scaleButton: ImageView? = null
    private var videoControllerView: PlayerControlView? = null
    private var previousButton: View? = null
    private var rewindButton: View? = null
    private var fastForwardButton: View? = null
    private var nextButton: View? = null
    private var seekView: DefaultTimeBar? = null
    private var bottomFadeView: View? = null

    /**
     * Position of the selected tab: 0 is info and 1 is comments; initTabs selects it again when
     * the tabs are rebuilt.
     */
    private var currentTab = 0

    /**
     * Count of unread chat messages shown on the comments tab badge.
     */
    private var newMessagesCount = 0

    /**
     * True from onScrubStart to onScrubStop, so onProgressUpdate doesn't move the bar while the
     * user is dragging it.
     */
    private var isScrubbing = false
    /**
     * True while the live URL plays and false while an archive window plays; change it through
     * setLive so the controls follow.
     */
    private var isLive: Boolean = true

    /**
     * Position in seconds on the rewind timeline where the current archive window begins; the
     * player's own position is added to it.
     */
    private var startRewindTimeSeconds: Long = 0

    /**
     * Keeps the rotate hint to at most one showing per fragment instance.
     */
    private var rotateViewShown = false

    /**
     * Sheet height is 3/5 of the screen height in portrait, and 3/5 of the screen width otherwise;
     * for a 2000 px value that gives 1200.
     */
    private fun getBottomSheetHeight(): Int {
        val screenHeight = (if (resources.isPortrait()) {
            getScreenHeight()
        } else {
            getScreenWidth()
        }).toFloat()
        return (screenHeight * 3f / 5f).toInt()
    }

    /**
     * Collapsed (peek) height is 2/5 of the same dimension: 2000 px gives 800.
     */
    private fun getBottomSheetPeek(): Int {
        val screenHeight = (if (resources.isPortrait()) {
            getScreenHeight()
        } else {
            getScreenWidth()
        }).toFloat()
        return (screenHeight * 2f / 5f).toInt()
    }

    /**
     * Video height when the sheet is collapsed: what is left above the peek, 2000 - 800 = 1200.
     */
    private fun getMaxVideoViewHeight(): Int {
        val screenHeight = (if (resources.isPortrait()) {
            getScreenHeight()
        } else {
            getScreenWidth()
        })
        return screenHeight - getBottomSheetPeek()
    }

    /**
     * Video height when the sheet is fully open: 2000 - 1200 = 800.
     */
    private fun getMinVideoViewHeight(): Int {
        val screenHeight = (if (resources.isPortrait()) {
            getScreenHeight()
        } else {
            getScreenWidth()
        })
        return screenHeight - getBottomSheetHeight()
    }

    /**
     * Shows the badge only for a positive count while the comments tab isn't selected. A zero
     * value just resets the counter; onTabSelected hides the badge.
     */
    private fun setNewMessagesCount(value: Int) {
        newMessagesCount = value
        if (value > 0 && currentTab != 1) {
            val tabLayout = view?.findViewById<TabLayout?>(R.id.tabs)
            tabLayout?.getTabAt(1)?.customView?.findViewById<TextView?>(R.id.tab_badge)?.apply {
                visible()
                text = value.bigNumberFormat()
            }
        }
    }

    /**
     * Keeps the field and the live icon, skip buttons and bar colour in step.
     */
    private fun setLive(value: Boolean) {
        isLive = value

        updateLiveState(value)
    }

    /**
     * Sets the comment hint, sizes the bottom sheet and creates its behaviour with the collapsed
     * peek height. view!! throws if no view exists yet. The input row is only shown when
     * SharedPreferenceManager.isOnline() is true.
     */
    override fun initTextFieldsRemote() {
        view?.findViewById<MentionsEditText>(R.id.stream_comment)?.apply {
            hint = K.string.newMessage()
        }
        view?.findViewById<LinearLayout>(R.id.bottom_sheet)?.setHeightPX(getBottomSheetHeight())
        // BottomSheetBehavior.from throws unless the sheet's layout params carry a
        // BottomSheetBehavior, as with a CoordinatorLayout child.
        bottoSheetBehaviour = BottomSheetBehavior.from(view!!.findViewById<LinearLayout>(R.id.bottom_sheet)!!)
        bottoSheetBehaviour?.peekHeight = getBottomSheetPeek()

        if (SharedPreferenceManager.isOnline()) {
            view?.findViewById<RelativeLayout?>(R.id.input_container)?.visible()
        } else {
            view?.findViewById<RelativeLayout?>(R.id.input_container)?.gone()
        }
    }

    /**
     * EventBus registration is tied to attach and detach, so onStreamUpdateEvent only receives
     * events while the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Reloads the stream by id each time the fragment becomes visible. The elvis throw raises a
     * NullPointerException if the presenter, its stream or the id is missing. Then it collapses
     * the sheet, logs analytics (context!! needs an attached fragment) and starts watching
     * keyboard height.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        presenter?.getStream(presenter?.stream?.id ?: throw NullPointerException())
        bottoSheetBehaviour?.state = BottomSheetBehavior.STATE_COLLAPSED

        AnalyticsManager.getInstance(context!!)?.sendGeneralEvent("Opened a livestream", "Live Stream Player", null)

        keyboardHeightProvider = KeyboardHeightProvider(parentActivity)
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        keyboardHeightProvider?.start()
    }

    /**
     * Removes the observer before closing the provider so no late height callback reaches a hidden
     * fragment. The player is released before the base class handles hiding.
     */
    override fun onFragmentHidden() {
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
        keyboardHeightProvider?.close()
        keyboardHeightProvider = null

        releasePlayer()
        super.onFragmentHidden()
    }

    /**
     * Releases the player and detaches the adapter before the view goes away, so neither keeps
     * working on views that are being destroyed.
     */
    override fun onDestroyView() {
        releasePlayer()
        view?.findViewById<RecyclerView?>(R.id.stream_messages)?.adapter = null
        super.onDestroyView()
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_new_watch_stream
    }

    /**
     * The presenter and its stream are set first, because the setup after super.onViewCreated and
     * the listeners below read both. The bottom-sheet callback is only attached if
     * initTextFieldsRemote has already set bottoSheetBehaviour.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { WatchStreamPresenter(it, this) }
        presenter?.stream = arguments?.getParcelable(STREAM_EXTRA)

        super.onViewCreated(view, savedInstanceState)
        initMessageList()
        initTabs()
        hideStatusLayout()

        view.findViewById<ImageView>(R.id.back)?.setOnClickListener {
            parentActivity?.finish()
        }

        bottoSheetBehaviour?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Sizes the video to the sheet position, with slideOffset going from 0 (collapsed) to
            // 1 (expanded). With 2000 px and a 50 px status bar, minHeight = 1150 and the range is
            // 350. At offset 0 the status view is 1150 and the player 1100; at offset 1 they are
            // 800 and 750. These are the same sizes resizeVideo sets for those two states.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

                val minHeight = getMaxVideoViewHeight() - resources.getStatusBarHeight()
                val maxHeight = (minHeight - getMinVideoViewHeight()) * slideOffset
                val playerViewHeight = (minHeight - maxHeight).toInt()

                view.findViewById<PlayerView?>(R.id.stream_player)?.setHeightPX(playerViewHeight - resources.getStatusBarHeight())
                view.findViewById<FrameLayout>(R.id.status_view)?.setHeightPX(playerViewHeight)
            }

            // Collapsed stacks the control buttons vertically and hides the keyboard; expanded
            // lays them out in a row. Both states mirror the row with rotationY 180.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    view.findViewById<LinearLayout?>(R.id.controls_buttons)?.orientation = LinearLayout.VERTICAL
                    view.findViewById<LinearLayout?>(R.id.controls_buttons)?.rotationY = 180f
                    parentActivity?.hideSoftKeyboard()
                }
                if(newState == BottomSheetBehavior.STATE_EXPANDED) {
                    view.findViewById<LinearLayout?>(R.id.controls_buttons)?.orientation = LinearLayout.HORIZONTAL
                    view.findViewById<LinearLayout?>(R.id.controls_buttons)?.rotationY = 180f
                }
            }
        })
        view.findViewById<ImageView>(R.id.clear_button)?.setOnClickListener {
            clearInput()
        }
        view.findViewById<MentionsEditText>(R.id.stream_comment)?.onFocusChangeListener = CommentFocusListener(this)

        // All of these are children of the player's controller layout, so they are looked up
        // through the PlayerView rather than the fragment root.
        muteButton = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.mute_button)
        scaleButton = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.scale_buttom)
        previousButton = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.custom_exo_prev)
        rewindButton = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.custom_exo_rew)
        fastForwardButton = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.custom_exo_ffwd)
        nextButton = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.custom_exo_next)
        seekView = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.custom_exo_progress)
        bottomFadeView = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.bottom_fade)

        videoControllerView = view.findViewById<PlayerView?>(R.id.stream_player)?.findViewById(R.id.exo_controller)
        // In landscape the info overlay, bottom fade and control buttons appear and disappear with
        // the player controller. In portrait the controls stay visible when the controller hides,
        // while the overlay and fade are always hidden.
        videoControllerView?.addVisibilityListener(object : PlayerControlView.VisibilityListener {
            override fun onVisibilityChange(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    if (resources.isLandscape()) {
                        view.findViewById<RelativeLayout>(R.id.landscape_info)?.visible()
                        bottomFadeView?.visible()
                        view.findViewById<LinearLayout>(R.id.controls_buttons)?.visible()
                    }
                } else {
                    view.findViewById<RelativeLayout>(R.id.landscape_info)?.gone()
                    bottomFadeView?.gone()
                    if (resources.isLandscape()) {
                        view.findViewById<LinearLayout>(R.id.controls_buttons)?.gone()
                    }
                }
            }
        })
    }

    /**
     * Offers report plus either unblock or block, depending on whether isBlocked is 1. The chosen
     * option is matched by its text against the same strings used to build the list.
     */
    private fun showStreamOptions() {
        val userList = mutableListOf<String>()

        userList.add(K.string.report())

        if (presenter?.stream?.user?.isBlocked == 1) {
            userList.add(K.string.unblockUser())
        } else {
            userList.add(K.string.blockUser())
        }

        // The "user was reported" alert appears right after reportUser is called; it does not wait
        // for any result from it.
        DialogsManager.showOptionsBottomSheet(this.parentActivity, userList.toTypedArray(), true, false, object : OptionClickListener {
            override fun onOptionBottomSheetClicked(option: String) {
                when (option) {
                    K.string.report() -> {
                        presenter?.reportUser()

                        DialogsManager.showAlert(
                                this@WatchStreamFragment.parentActivity,
                                null,
                                K.string.userWasReported(presenter?.stream?.user?.fullName),
                                K.string.ok(),
                                null
                        )
                    }
                    K.string.blockUser() -> presenter?.blockUser()
                    K.string.unblockUser() -> presenter?.unblockUser()
                }
            }

        })
    }

    /**
     * Clears old listeners, then adds the info tab (position 0) and the comments tab (position 1),
     * each with the custom view_tab layout. The listener is added only after both tabs exist, and
     * the saved tab is then selected so its panel is shown.
     */
    private fun initTabs() {
        val tabInfo = view?.findViewById<TabLayout?>(R.id.tabs)
        tabInfo?.clearOnTabSelectedListeners()
        view?.findViewById<TabLayout?>(R.id.tabs)?.apply {
            val newTabInfo = newTab()
            newTabInfo.setCustomView(R.layout.view_tab)

            newTabInfo.customView?.findViewById<TextView>(R.id.tab_text)?.let {
                it.text = K.string.liveInfo().capitalize()
                it.setTextColor(it.resources.getColor(R.color.videoGalleryTextDarkGray))
            }

            addTab(newTabInfo)

            val newTabComments = newTab()
            newTabComments.setCustomView(R.layout.view_tab)

            newTabComments.customView?.findViewById<TextView>(R.id.tab_text)?.let {
                it.text = K.string.comments().capitalize()
                it.setTextColor(it.resources.getColor(R.color.videoGalleryTextDarkGray))
            }
            addTab(newTabComments)
        }

        view?.findViewById<TabLayout?>(R.id.tabs)?.addOnTabSelectedListener(this)
        view?.findViewById<TabLayout?>(R.id.tabs)?.getTabAt(currentTab)?.select()
    }

    /**
     * When currentTab is 0, that tab is already selected by the first addTab, so select() reports
     * a reselect. Forwarding it here still shows the info panel.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        onTabSelected(tab)
    }

    /**
     * Hides the panel of the tab being left and greys its label; the newly selected tab's panel is
     * shown by onTabSelected.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        when (tab?.position) {
            0 -> {
                view?.findViewById<NestedScrollView?>(R.id.info_layout)?.gone()
            }
            1 -> {
                view?.findViewById<RecyclerView?>(R.id.stream_messages)?.gone()
            }
        }
        (tab?.customView?.findViewById<TextView?>(R.id.tab_text))?.setTextColor((resources.getColor(R.color.videoGalleryTextDarkGray)))
    }

    /**
     * Any tab switch drops the typed comment and the keyboard. A null tab counts as position 0.
     * Choosing comments resets the unread count, and the chosen tab's badge is cleared and hidden.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        clearInput()

        currentTab = tab?.position ?: 0

        when (tab?.position) {
            0 -> {
                view?.findViewById<NestedScrollView?>(R.id.info_layout)?.visible()

            }
            1 -> {
                view?.findViewById<RecyclerView?>(R.id.stream_messages)?.visible()

                setNewMessagesCount(0)
            }
        }

        (tab?.customView?.findViewById<TextView?>(R.id.tab_text))?.setTextColor(resources.getColor(R.color.videoGalleryTextMain))
        (tab?.customView?.findViewById<TextView?>(R.id.tab_badge))?.apply {
            text = ""
            invisible()
        }
    }

    /**
     * Lays out for the current orientation, then releases any old player and pauses other device
     * audio before building. Uri.parse throws on a null streamURL, and the catch turns that into
     * null.
     */
    override fun initPlayer() {
        handleOrientation()

        releasePlayer()

        AudioManager.getInstance(context).pauseDeviceAudio()

        val streamUri = try {
            Uri.parse(presenter?.streamURL)
        } catch (ex: Throwable) {
            null
        }
        // On a missing URL the previously prepared media source is kept
        if (streamUri != null) {
            mediaSource = VideoPlayerManager.getVideoMediaSource(streamUri, true)
        }

        // Everything below only runs when a media source exists, so with no source there is no
        // player, no control handlers and no send handler.
        mediaSource?.let {

            trackSelector = VideoPlayerManager.getAdaptiveVideoTrackSelection(this.context!!)
            val playerControlDispatcher: ControlDispatcher = DefaultControlDispatcher()
            // Builds a new player with the adaptive track selector and registers this fragment for
            // video size events.
            player = SimpleExoPlayer.Builder(this.context!!).setTrackSelector(trackSelector!!).build().apply {
                addVideoListener(this@WatchStreamFragment)
            }

            view?.findViewById<PlayerView?>(R.id.stream_player)?.setControlDispatcher(playerControlDispatcher)
            view?.findViewById<PlayerView?>(R.id.stream_player)?.setPlayer(player)

            (player as? SimpleExoPlayer)?.addListener(this)
            // Starts with the controller hidden. playWhenReady is set before prepare, so playback
            // begins as soon as the source is ready.
            view?.findViewById<PlayerView?>(R.id.stream_player)?.hideController()
            player?.playWhenReady = true
            player?.prepare(it)

            // Volume is set back to full on every initPlayer, including the re-inits done by
            // seeks.
            soundOn()

            // Toggles on the exact volume: 1f mutes, and any other value unmutes.
            muteButton?.setOnClickListener {
                if ((player as? SimpleExoPlayer)?.volume == 1f) {
                    soundOff()
                } else {
                    soundOn()
                }
            }
            scaleButton?.setOnClickListener(OrientationToggleListener(this))
            // Jumps 15 s back on the rewind timeline. From live with a 600 s window, 600 - 15 =
            // 585 is 15 s behind live, which is more than 10, so an archive window starts.
            rewindButton?.setOnClickListener {
                seekTo(getCurrentTimeSeconds() - 15)
            }
            // Jumps 15 s ahead and goes live if that reaches the window end; seekTo also goes live
            // when the target lands within 10 s of it.
            fastForwardButton?.setOnClickListener {
                val time = getCurrentTimeSeconds() + 15
                if (time >= getTotalTimeSeconds()) {
                    returnToLiveState()
                } else {
                    seekTo(time)
                }
            }
            // Goes to second 0, the oldest point of the rewindable window.
            previousButton?.setOnClickListener {
                seekTo(0)
            }
            nextButton?.setOnClickListener {
                returnToLiveState()
            }
            // These listeners are removed in releasePlayer, so they are attached again on every
            // init.
            videoControllerView?.setProgressUpdateListener(this)
            seekView?.addListener(this)
            // Sends the current comment text; a null text is passed on as null.
            view?.findViewById<ImageView>(R.id.send)?.setOnClickListener {
                presenter?.sendMessage(view?.findViewById<MentionsEditText>(R.id.stream_comment)?.text?.toString())
            }
        }
    }

    /**
     * Resets the rewind state, restores the stream's live URL and rebuilds the player; initPlayer
     * releases the old one.
     */
    private fun returnToLiveState() {
        setLive(true)
        startRewindTimeSeconds = 0
        presenter?.streamURL = presenter?.stream?.streamUrl
        initPlayer()
    }

    private fun soundOn() {
        (player as? SimpleExoPlayer)?.volume = 1f

        muteButton?.setImageResource(R.drawable.video_sound_on)
    }

    private fun soundOff() {
        (player as? SimpleExoPlayer)?.volume = 0f

        muteButton?.setImageResource(R.drawable.video_sound_off)
    }

    /**
     * Together with onScrubStop, this brackets a drag so progress updates don't fight the user.
     */
    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        isScrubbing = true
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {

    }

    /**
     * The position is in seconds, because onProgressUpdate feeds the bar seconds. The seek is made
     * on release, even when the drag was canceled.
     */
    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        isScrubbing = false

        seekTo(position)
    }

    /**
     * Ignores the player's millisecond values and shows this fragment's own seconds timeline. That
     * way the bar covers the whole rewind window, not just the chunk being played.
     */
    override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
        if (!isScrubbing) {
            seekView?.setDuration(getTotalTimeSeconds())
            seekView?.setPosition(getCurrentTimeSeconds())
        }
    }

    /**
     * Binds the quality button once tracks are known, and reapplies the cached quality. Both use
     * the stream's live URL as the key, even while an archive window plays.
     */
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        super.onTracksChanged(trackGroups, trackSelections)

        view?.findViewById<ImageButton?>(R.id.quality_button)?.setOnClickListener {

            context?.let {
                VideoPlayerManager.showQualitySetting(it, presenter?.stream?.streamUrl, trackSelector)
            }
        }

        VideoPlayerManager.tryToSetCachedQuality(presenter?.stream?.streamUrl, trackSelector)
    }

    /**
     * Ready with playWhenReady hides the status overlay. On ended, an archive chunk of a stream
     * that is still running goes back to live. A stream the presenter marks as ended shows the end
     * message, hides the views counter and logs analytics.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState) {
            Player.STATE_READY -> {
                if (playWhenReady) {
                    hideStatusLayout()
                }
            }
            Player.STATE_ENDED -> {
                if (!isLive && presenter?.isStreamEnd == false) {
                    returnToLiveState()
                } else if (presenter?.isStreamEnd == true) {
                    showStatusLayout(K.string.liveStreamHasEnded())

                    view?.findViewById<LinearLayout>(R.id.views_container)?.gone()

                    AnalyticsManager.getInstance(context!!)?.sendGeneralEvent("Watched a livestream", "Live Stream Player", null)
                }
            }
        }
    }

    /**
     * A BehindLiveWindowException means playback fell out of the live window, so the player is
     * rebuilt. Other errors go through the ended path if the stream is over; otherwise the
     * interruption message is shown and playback is rebuilt.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)

        if (error.cause is BehindLiveWindowException) {
            releasePlayer()
            initPlayer()
        } else {
            if (presenter?.isStreamEnd == true) {
                onPlayerStateChanged(player?.playWhenReady ?: false, Player.STATE_ENDED)
            } else {
                showStatusLayout(K.string.liveStreamGotInterrupted())
                view?.findViewById<LinearLayout>(R.id.views_container)?.gone()

                releasePlayer()
                initPlayer()
            }
        }
    }

    /**
     * Takes seconds on the rewind timeline, where 0 is the window start and getTotalTimeSeconds()
     * is now. With now = 10000, a 600 s window and seconds = 300, the target is 300 s behind, so
     * startTime = 9700 and endTime = 9700 plus streamChunkDuration. A target 10 s or less behind
     * live goes live instead.
     */
    private fun seekTo(seconds: Long) {
        if (presenter?.stream == null) return

        val currentTime = Date().time / 1000
        val secondsBehindLive = getTotalTimeSeconds() - seconds

        if (secondsBehindLive <= 10) {
            returnToLiveState()
            return
        }

        // Archive playlist covering one chunk starting at the requested position
        val startTime = currentTime - secondsBehindLive
        val endTime = SharedPreferenceManager.streamChunkDuration + startTime

        // The archive name, with start and end Unix seconds, is applied to the current streamURL
        // through replaceLatPathSegment.
        presenter?.streamURL = presenter?.streamURL?.replaceLatPathSegment("archive-$startTime-$endTime.m3u8").toString()

        // Leaves live mode before rebuilding, so the skip buttons appear. The requested position
        // becomes the offset that getCurrentTimeSeconds adds to the player position.
        setLive(false)
        startRewindTimeSeconds = seconds

        initPlayer()
    }

    /**
     * Length of the rewindable window, which ends now and starts at the later of now -
     * streamRewindDuration and the stream's timestamp. With now = 10000 and a 3600 s duration, a
     * stream from 9400 gives 600, and one from 5000 gives 3600. It grows as time passes; with no
     * stream it falls back to the player's duration in seconds.
     */
    private fun getTotalTimeSeconds(): Long {
        if (presenter?.stream == null) return player?.duration?.div(1000) ?: 0

        val currentTimestamp = Date().time / 1000
        val startRewindTimestamp = currentTimestamp - SharedPreferenceManager.streamRewindDuration
        val streamTimestamp = presenter?.stream?.timestamp ?: 0

        val realStartTimestamp = Math.max(startRewindTimestamp, streamTimestamp)
        return currentTimestamp - realStartTimestamp
    }

    /**
     * Live playback sits at the window end. Archive playback started at 300 and playing for 20 s
     * gives 320.
     */
    private fun getCurrentTimeSeconds(): Long {
        return if (isLive) {
            getTotalTimeSeconds()
        } else {
            startRewindTimeSeconds + (player?.currentPosition?.div(1000) ?: 0)
        }
    }

    /**
     * The try/finally detaches listeners, restores device audio and drops the references even if
     * release throws. It logs a close analytics event on every call, including the re-inits done
     * by seeks.
     */
    private fun releasePlayer() {
        player?.playWhenReady = false
        try {
            player?.release()
        } finally {
            videoControllerView?.setProgressUpdateListener(null)
            seekView?.removeListener(this)
            view?.findViewById<ImageButton?>(R.id.quality_button)?.setOnClickListener(null)

            context?.let {
                AnalyticsManager.getInstance(it)?.sendGeneralEvent("Closed a livestream", "Live Stream Player", null)
            }
            AudioManager.getInstance(context).playDeviceAudio()
            (player as? SimpleExoPlayer)?.removeVideoListener(this)
            player?.removeListener(this)
            player = null
            trackSelector = null
        }
    }

    /**
     * Resets to live and takes the URL from presenter.stream, not from the stream argument. The
     * title is shown only when non-empty. Type "tv" hides the views text but keeps its space. A
     * ratio such as "16:9" in portrait (16 > 9) shows the rotate hint once. A malformed ratio such
     * as "16" throws on ratio[1] and is ignored.
     */
    override fun setStreamInfo(stream: Stream?) {
        setLive(true)
        startRewindTimeSeconds = 0
        presenter?.streamURL = presenter?.stream?.streamUrl

        if (stream != null && stream.title?.length?.let { it > 0 } == true) {
            view?.findViewById<TextView?>(R.id.stream_title)?.visible()
            view?.findViewById<TextView?>(R.id.landscape_stream_title)?.visible()
            view?.findViewById<TextView?>(R.id.stream_title)?.text = stream.title
            view?.findViewById<TextView?>(R.id.landscape_stream_title)?.text = stream.title
        } else {
            view?.findViewById<TextView?>(R.id.stream_title)?.gone()
            view?.findViewById<TextView?>(R.id.landscape_stream_title)?.gone()
        }

        initHashtags(stream)

        if (stream?.streamType == "tv") {
            view?.findViewById<TextView?>(R.id.views_text)?.invisible()
        } else {
            view?.findViewById<TextView?>(R.id.views_text)?.visible()
        }


        if (!rotateViewShown && stream?.ratio != null) {
            try {
                val ratio = stream.ratio!!.split(":")
                val width = ratio[0].toIntOrNull() ?: 0
                val height = ratio[1].toIntOrNull() ?: 0
                if (resources.isPortrait() && width > height || resources.isLandscape() && height > width) {
                    parentActivity?.showRotateView()
                    rotateViewShown = true
                }
            } catch (ex: Throwable) {
            }
        }
    }

    /**
     * Rebuilds the hashtag pills from scratch. Each pill is inserted at index 0, so the list [a,
     * b, c] is shown as c, b, a.
     */
    private fun initHashtags(stream: Stream?) {
        view?.findViewById<FlowLayout?>(R.id.hashtags_flow)?.removeAllViews()

        stream?.hashtags?.forEach { hashtag ->
            view?.findViewById<FlowLayout?>(R.id.hashtags_flow)?.apply {
                val container = LinearLayout(this@WatchStreamFragment.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    gravity = Gravity.CENTER
                    orientation = LinearLayout.HORIZONTAL
                    val padding = resources.dp2px(10f)
                    setPadding(padding, padding, padding, padding)
                    setBackgroundResource(R.drawable.round_corners_75_video_gallery_cell_background)
                }

                val textView = TextView(container.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    setTextColor(resources.getColor(R.color.videoGalleryTextMain))
                    typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
                    textSize = 14f
                    text = "#${hashtag.name}"
                }
                container.addView(textView)

                addView(container, 0)
            }
        }
    }

    /**
     * With reverseLayout, adapter position 0 is drawn at the bottom of the list.
     */
    private fun initMessageList() {
        streamMessageAdapter = context?.let { StreamMessageAdapter(it) }

        view?.findViewById<RecyclerView?>(R.id.stream_messages)?.apply {
            val messagesLayoutManager = LinearLayoutManager(this@WatchStreamFragment.context)
            messagesLayoutManager.reverseLayout = true
            layoutManager = messagesLayoutManager
        }
        view?.findViewById<RecyclerView?>(R.id.stream_messages)?.adapter = streamMessageAdapter
    }

    /**
     * Shows the formatted count followed by the word form chosen by viewersLingvo for that count.
     */
    override fun setViewsCount(count: Int) {
        view?.findViewById<TextView?>(R.id.views_text)?.text = "${count.bigNumberFormat()} ${count.viewersLingvo()}"
    }

    /**
     * Counts as unread every message whose author id differs from the signed-in user's id. A null
     * message with no user model compares null to null and is not counted.
     */
    override fun addNewMessage(message: StreamMessage?) {
        streamMessageAdapter?.addNewMessage(message)

        if (message?.user?.id != ConfigManager.getUserModel()?.id) {
            setNewMessagesCount(newMessagesCount + 1)
        }
    }

    /**
     * Replaces the whole list; the unread count is left as it is.
     */
    override fun addNewMessages(messages: List<StreamMessage>) {
        streamMessageAdapter?.setMessages(messages)
    }

    override fun clearInput() {
        view?.findViewById<MentionsEditText>(R.id.stream_comment)?.setText("")
        parentActivity?.hideSoftKeyboard()
        view?.findViewById<MentionsEditText?>(R.id.stream_comment)?.clearFocus()
    }

    /**
     * Lifts the input row by the keyboard height and opens the sheet whenever a keyboard appears.
     * A height of 0 resets the margin but leaves the sheet where it is.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        view?.findViewById<RelativeLayout>(R.id.input_container)?.setMarginsPx(bottomPx = height)
        if (height > 0) {
            bottoSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * A null status keeps whatever text is already there.
     */
    override fun showStatusLayout(status: String?) {
        view?.findViewById<FrameLayout>(R.id.status_view)?.visible()
        if (status != null) {
            view?.findViewById<TextView?>(R.id.status_text)?.text = status
        }
    }

    /**
     * Clears the text too, so a later showStatusLayout(null) shows an empty overlay.
     */
    override fun hideStatusLayout() {
        view?.findViewById<FrameLayout>(R.id.status_view)?.gone()
        view?.findViewById<TextView?>(R.id.status_text)?.text = ""
    }

    /**
     * Liked removes the like. Disliked removes the dislike and then likes, in that order.
     * Otherwise it just likes.
     */
    private fun handleLike() {
        if (presenter?.stream?.isLiked == 1) {
            presenter?.removeVote(wasLiked = true)
        } else {
            if (presenter?.stream?.isDisliked == 1) {
                presenter?.removeVote(wasLiked = false)
                presenter?.vote("like")
            } else {
                presenter?.vote("like")
            }
        }
    }

    /**
     * Colours the icon and count green when isLiked is 1, and white otherwise.
     */
    override fun updateVotesCount(stream: Stream?) {
        view?.findViewById<TextView?>(R.id.like_count)?.text = "${stream?.likesCount?.bigNumberFormat()} ${stream?.likesCount?.votesLingvo()}"

        if (stream?.isLiked == 1) {
            view?.findViewById<ImageView>(R.id.ic_like)?.setImageColorResId(R.color.green)
            view?.findViewById<TextView?>(R.id.like_count)?.setTextColor(resources.getColor(R.color.green))
        } else {
            view?.findViewById<ImageView>(R.id.ic_like)?.setImageColor(Color.WHITE)
            view?.findViewById<TextView?>(R.id.like_count)?.setTextColor(Color.WHITE)
        }
    }

    /**
     * Live hides fast-forward and next, since nothing lies ahead of the live edge, and colours the
     * played bar primary. Archive playback shows them and makes the bar white.
     */
    override fun updateLiveState(isLive: Boolean) {
        if (isLive) {
            view?.findViewById<ImageView?>(R.id.live_icon)?.setImageResource(R.drawable.ic_live_white_on_red)
            fastForwardButton?.invisible()
            nextButton?.invisible()
            seekView?.setPlayedColor(resources.getColor(R.color.primary))
        } else {
            view?.findViewById<ImageView?>(R.id.live_icon)?.setImageResource(R.drawable.ic_live_white_on_gray)
            fastForwardButton?.visible()
            nextButton?.visible()
            seekView?.setPlayedColor(Color.WHITE)
        }
    }

    /**
     * Hides the keyboard, then redoes the orientation-dependent layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        parentActivity?.hideSoftKeyboard()

        handleOrientation()
    }

    /**
     * Portrait restores the sheet, the input row (only when online) and the controls, then sizes
     * the video to the sheet. Landscape fills the screen with player and status view and hides
     * sheet, input and controls; the controls return with the controller through the visibility
     * listener. If the orientation is neither, nothing changes.
     */
    private fun handleOrientation() {
        if (resources.isPortrait()) {
            view?.findViewById<LinearLayout?>(R.id.bottom_sheet)?.visible()

            if (SharedPreferenceManager.isOnline()) {
                view?.findViewById<RelativeLayout?>(R.id.input_container)?.visible()
            }

            view?.findViewById<RelativeLayout?>(R.id.landscape_info)?.gone()
            view?.findViewById<LinearLayout?>(R.id.controls_buttons)?.visible()
            bottomFadeView?.gone()
            scaleButton?.setImageResource(R.drawable.video_scale)

            resizeVideo()

        } else if (resources.isLandscape()) {
            view?.findViewById<PlayerView?>(R.id.stream_player)?.apply {
                hideController()
            }
            view?.findViewById<LinearLayout?>(R.id.controls_buttons)?.gone()
            view?.findViewById<PlayerView?>(R.id.stream_player)?.setWidthPX(ViewGroup.LayoutParams.MATCH_PARENT)
            view?.findViewById<PlayerView?>(R.id.stream_player)?.setHeightPX(ViewGroup.LayoutParams.MATCH_PARENT)
            view?.findViewById<LinearLayout?>(R.id.bottom_sheet)?.gone()
            view?.findViewById<FrameLayout?>(R.id.status_view)?.setHeightPX(ViewGroup.LayoutParams.MATCH_PARENT)
            view?.findViewById<RelativeLayout?>(R.id.input_container)?.gone()
            scaleButton?.setImageResource(R.drawable.video_fit)
        }
    }

    /**
     * Collapsed uses the max height minus the status bar; every other sheet state uses the min
     * height. The player then loses the status bar height again. With 2000 px and a 50 px bar,
     * collapsed gives 1150 for the status view and 1100 for the player, matching onSlide at offset
     * 0.
     */
    private fun resizeVideo() {
        view?.findViewById<PlayerView?>(R.id.stream_player)?.setWidthPX(ViewGroup.LayoutParams.MATCH_PARENT)
        val height = if (bottoSheetBehaviour?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            getMaxVideoViewHeight() - resources.getStatusBarHeight()
        } else {
            getMinVideoViewHeight()
        }
        view?.findViewById<PlayerView?>(R.id.stream_player)?.setHeightPX(height - resources.getStatusBarHeight())
        view?.findViewById<FrameLayout>(R.id.status_view)?.setHeightPX(height)
    }

    /**
     * Fills both the portrait and landscape copies of the author block. Avatar clicks open
     * presenter.stream.user rather than the user passed in, and share only acts when the stream
     * has a share URL.
     */
    override fun showUser(user: UserModel) {
        ImageUtils.loadAvatar(view?.findViewById<SelectableRoundedImageView>(R.id.avatar), user.photo)

        ImageUtils.loadAvatar(view?.findViewById<SelectableRoundedImageView>(R.id.landscape_avatar), user.photo)

        val fullName = user.fullName ?: ""
        view?.findViewById<TextView?>(R.id.username)?.text = fullName
        view?.findViewById<TextView?>(R.id.landscape_username)?.text = fullName
        view?.findViewById<TextView?>(R.id.username)?.verifyUser(user.isVerified, user.isPopular, user.isRSS)
        view?.findViewById<TextView?>(R.id.landscape_username)?.verifyUser(user.isVerified, user.isPopular, user.isRSS)
        val followersCountStr = "${user.followersCount.bigNumberFormat()} ${user.followersCount.followersLingvo()}"
        view?.findViewById<TextView?>(R.id.user_subtitle)?.text = followersCountStr
        view?.findViewById<TextView?>(R.id.landscape_user_subtitle)?.text = followersCountStr

        // Place the landscape follow button after the longer of the two text lines
        if (followersCountStr.length > fullName.length) {
            (view?.findViewById<LinearLayout?>(R.id.landscape_follow_button)?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.END_OF, R.id.landscape_user_subtitle)
        } else {
            (view?.findViewById<LinearLayout?>(R.id.landscape_follow_button)?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.END_OF, R.id.landscape_username)
        }


        initFollowingState(user)
        view?.findViewById<LinearLayout?>(R.id.like_button)?.setOnClickListener {
            handleLike()
        }
        view?.findViewById<ImageView?>(R.id.options)?.setOnClickListener {
            showStreamOptions()
        }
        view?.findViewById<SelectableRoundedImageView?>(R.id.avatar)?.setOnClickListener {
            parentActivity?.let { activity ->
                NavigationManager.getInstance(activity)?.navigateToUser(presenter?.stream?.user?.id)
            }
        }
        view?.findViewById<SelectableRoundedImageView?>(R.id.landscape_avatar)?.setOnClickListener {
            parentActivity?.let { activity ->
                NavigationManager.getInstance(activity)?.navigateToUser(presenter?.stream?.user?.id)
            }
        }
        view?.findViewById<LinearLayout>(R.id.share_button)?.setOnClickListener {
            presenter?.stream?.shareUrl?.let { shareUrl ->
                parentActivity?.let { activity ->
                    NavigationManager.getInstance(activity)?.navigateToSharingPopup(shareUrl, ShareType.LIVESTREAM, "Live Stream Player", null, presenter?.stream)
                }
            }
        }
    }

    /**
     * Binds both follow buttons for the current state. Offline users get the unauthorized popup
     * instead. After a follow or unfollow call it re-renders from the same user object, so the
     * result depends on isFollowing at that moment, and nothing here changes that value.
     */
    private fun initFollowingState(user: UserModel) {
        if (user.isFollowing == 1) {
            view?.findViewById<ImageView>(R.id.landscape_follow_icon)?.setImageResource(R.drawable.ic_done)
            view?.findViewById<ImageView>(R.id.follow_icon)?.setImageResource(R.drawable.ic_done)
            view?.findViewById<TextView>(R.id.follow_label)?.text = K.string.following()
            view?.findViewById<TextView>(R.id.landscape_follow_label)?.text = K.string.following()
            view?.findViewById<LinearLayout>(R.id.follow_button)?.setOnClickListener {

                if (!SharedPreferenceManager.isOnline()) {
                    (this.parentActivity as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
                    return@setOnClickListener
                }

                presenter?.unfollowUser(user)
                initFollowingState(user)
            }
            view?.findViewById<LinearLayout>(R.id.landscape_follow_button)?.setOnClickListener {

                if (!SharedPreferenceManager.isOnline()) {
                    (this.parentActivity as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
                    return@setOnClickListener
                }

                presenter?.unfollowUser(user)
                initFollowingState(user)
            }
        } else {
            view?.findViewById<ImageView>(R.id.follow_icon)?.setImageResource(R.drawable.ic_follow_user)
            view?.findViewById<ImageView>(R.id.landscape_follow_icon)?.setImageResource(R.drawable.ic_follow_user)
            view?.findViewById<TextView>(R.id.follow_label)?.text = K.string.follow()
            view?.findViewById<TextView>(R.id.landscape_follow_label)?.text = K.string.follow()
            view?.findViewById<LinearLayout>(R.id.follow_button)?.setOnClickListener {

                if (!SharedPreferenceManager.isOnline()) {
                    (this.parentActivity as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
                    return@setOnClickListener
                }

                presenter?.followUser(user)
                initFollowingState(user)
            }
            view?.findViewById<LinearLayout>(R.id.landscape_follow_button)?.setOnClickListener {

                if (!SharedPreferenceManager.isOnline()) {
                    (this.parentActivity as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
                    return@setOnClickListener
                }

                presenter?.followUser(user)
                initFollowingState(user)
            }
        }
    }

    /**
     * Delivered on the main thread, and only while registered between onAttach and onDetach; it
     * passes the event's stream to the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStreamUpdateEvent(event: UpdateStreamStatsEvent) {
        presenter?.updateStreamStats(event.stream)
    }
}
