/*
 * Runs the camera side of a live stream: a back-camera preview on stream_view that can be pushed
 * over RTMP, under a draggable bottom sheet with an edit tab (title, hashtags) and a comments tab.
 * onViewCreated creates the presenter, tabs and message list, then initStreamUI creates
 * RtmpCamera1 and registers for surface callbacks, so the preview starts in surfaceChanged.
 * Tapping start asks the presenter to start the stream, and the presenter calls back into
 * startStream with the URL, which prepares the encoder and goes live. Hashtag chips, the message
 * badge count, the current tab, the camera and the preview player are fragment state shared across
 * these callbacks. Stats events arrive through EventBus between onAttach and onDetach.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.UpdateStreamStatsEvent
import com.veltaza.feedc.extensions.*
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamStatus
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.ShareRepository
import com.veltaza.feedc.screens.livestream.adapter.StreamMessageAdapter
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.VideoPlayerManager
import com.veltaza.feedc.utils.ui.EmojiFilter
import com.veltaza.feedc.utils.ui.KeyboardHeightObserver
import com.veltaza.feedc.utils.ui.KeyboardHeightProvider
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.pedro.encoder.input.gl.render.filters.BlurFilterRender
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.rtmp.RtmpCamera1

import java.util.ArrayList

import kotlinx.android.synthetic.main.screen_new_stream_record.*

import net.ossrs.rtmp.ConnectCheckerRtmp

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecordStreamFragment : BaseFragment<RecordStreamActivity, RecordStreamPresenter>(), RecordStreamView,
    SurfaceHolder.Callback,
    TabLayout.OnTabSelectedListener,
    KeyboardHeightObserver,
    ConnectCheckerRtmp {

    companion object {
        fun newInstance() = RecordStreamFragment()
    }

    override fun getLayoutResource() = R.layout.screen_new_stream_record

    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    private var bottoSheetBehaviour: BottomSheetBehavior<*>? = null
    private var streamMessageAdapter: StreamMessageAdapter? = null
    /**
     * Sheet sizes come from the screen height when the fragment is constructed; for a 2400 px
     * screen the sheet is 1440 px tall and peeks 960 px, so maxVideoViewHeight is 1440 and
     * minVideoViewHeight is 960.
     */
    private val bottomSheetHeight = (getScreenHeight() * 3F / 5F).toInt()
    private val bottomSheetPeek = (getScreenHeight() * 2F / 5F).toInt()
    private val maxVideoViewHeight = (getScreenHeight() - bottomSheetPeek)
    private val minVideoViewHeight = (getScreenHeight() - bottomSheetHeight)
    /**
     * Shared blur applied to the camera output while an overlay message or the lost-connection
     * view is shown; hideStreamMessage swaps it back for noFilterRender.
     */
    private val blurFilter = BlurFilterRender().apply {
        setBlur(3)
    }

    private val noFilterRender = NoFilterRender()

    private var rtmpCamera1: RtmpCamera1? = null
    private var isCameraInit = false
    private var previewVideoViewHeight = 0
    private var currentTab: Int = 0
    private var player: SimpleExoPlayer? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is assigned before super.onViewCreated, so it already exists during the
        // base class setup; with no context it stays null and every presenter?. call below does
        // nothing.
        presenter = context?.let { RecordStreamPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        initTabs()
        streamMessageAdapter = context?.let { StreamMessageAdapter(it) }
        stream_messages?.run {
            val linearLayoutManager = LinearLayoutManager(this@RecordStreamFragment.context)
            // With reverseLayout, adapter position 0 sits at the bottom, which is the position
            // addMessage scrolls to.
            linearLayoutManager.reverseLayout = true
            layoutManager = linearLayoutManager
        }
        stream_messages?.adapter = streamMessageAdapter
        initStreamUI()
        // The callback is attached only if bottoSheetBehaviour has already been assigned by
        // initTextFieldsRemote at this point; otherwise the ?. call skips it and the video never
        // reacts to sliding.
        bottoSheetBehaviour?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Shrinks the video as the sheet opens: a slideOffset of 0 gives scale 1.0, 0.5
                // gives 0.75 and 1 gives 0.5.
                val scale = (1 - slideOffset) / 2 + 0.5F
                stream_view?.scaleX = scale
                stream_view?.scaleY = scale
                // Once resizeVideo has run, the video is lifted by a quarter of its height at full
                // expansion, so 1920 px gives -480 px; before that, half of minVideoViewHeight is
                // used.
                if (previewVideoViewHeight > 0) {
                    stream_view?.y = -slideOffset * previewVideoViewHeight / 4
                } else {
                    stream_view?.y = (-slideOffset * minVideoViewHeight / 2)
                }
                // Keeps the lost-connection overlay the same height as the scaled video.
                lost_connection_view?.setHeightPX((previewVideoViewHeight * scale).toInt())
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    parentActivity?.hideSoftKeyboard()
                }
            }
        })
        clear_button?.setOnClickListener { clearInput() }
        send?.setOnClickListener {
            presenter?.sendMessage(stream_comment?.text?.toString())
        }
        // On focus the comment field widens to the screen width minus 104 dp, and the like and
        // share buttons give way to clear and send; on blur the field returns to wrap_content and
        // the buttons swap back.
        stream_comment?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                stream_comment?.let {
                    ViewPropertyObjectAnimator.animate(it).width(getScreenWidth() - resources.dp2px(104F))
                        .setDuration(300)
                        .withStartAction { like_button?.gone();  share_button?.gone() }
                        .withStartAction {
                            clear_button?.visible()
                            send?.visible()
                        }.start()
                }
            } else {
                like_button?.visible()
                share_button?.visible()
                clear_button?.gone()
                send?.gone()
                stream_comment?.setWidthPX(RelativeLayout.LayoutParams.WRAP_CONTENT)
            }
        }
        // The provider is started half a second later on the main looper and closed in
        // onDestroyView; its observer is attached only between onResume and onPause.
        keyboardHeightProvider = KeyboardHeightProvider(parentActivity)
        Handler(Looper.getMainLooper()).postDelayed({ keyboardHeightProvider?.start() }, 500)
        share_stream?.visible()
        share_stream?.setOnClickListener { tryToShareStream() }
        share_button?.setOnClickListener { tryToShareStream() }
    }

    /**
     * Sharing does nothing until the presenter holds a stream with an id; the share link is the
     * livestream base URL followed by that id as a number.
     */
    private fun tryToShareStream() {
        presenter?.stream?.id?.toLong()?.let { streamId ->
            val shareUrl = ShareRepository.getShareBaseUrl(ShareType.LIVESTREAM) + streamId
            parentActivity?.let { activity ->
                NavigationManager.getInstance(activity).navigateToSharingPopup(
                    shareUrl,
                    ShareType.LIVESTREAM,
                    "Live Stream"
                )
            }
        }
    }

    /**
     * Emptying the text, hiding the keyboard and clearing focus together also trigger the focus
     * listener, which shrinks the field and restores the like and share buttons.
     */
    override fun clearInput() {
        stream_comment?.setText("")
        parentActivity?.hideSoftKeyboard()
        stream_comment?.clearFocus()
    }

    /**
     * Lifts the input row above the keyboard by its height; when a keyboard appears the sheet is
     * also expanded so the field stays visible, while a height of 0 only resets the margin.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        input_container?.setMarginsPx(bottomPx = height)
        if (height > 0) {
            bottoSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Removing listeners first keeps repeated calls from registering this fragment twice. Tab 0 is
     * edit and tab 1 is comments; onTabSelected, onTabUnselected and setNewMessagesCount all
     * depend on these positions.
     */
    private fun initTabs() {
        tabs?.clearOnTabSelectedListeners()
        tabs?.run {
            val editTab = newTab()
            editTab.setCustomView(R.layout.view_tab)
            editTab.customView?.findViewById<TextView>(R.id.tab_text)?.apply {
                text = K.string.edit().capitalize()
                setTextColor(resources.getColor(R.color.videoGalleryTextDarkGray))
            }
            addTab(editTab)

            val commentsTab = newTab()
            commentsTab.setCustomView(R.layout.view_tab)
            commentsTab.customView?.findViewById<TextView>(R.id.tab_text)?.apply {
                text = K.string.comments().capitalize()
                setTextColor(resources.getColor(R.color.videoGalleryTextDarkGray))
            }
            addTab(commentsTab)
        }
        tabs?.addOnTabSelectedListener(this)
    }

    /**
     * Reselecting goes through the full selection path, so it also clears the comment input and
     * resets the tab badge.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        onTabSelected(tab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        when (tab?.position) {
            0 -> {
                edit_layout?.gone()
            }
            1 -> {
                stream_messages?.gone()
            }
            else -> {
            }
        }
        tab?.customView?.findViewById<TextView>(R.id.tab_text)?.setTextColor(
            resources.getColor(
                R.color.videoGalleryTextDarkGray
            )
        )
    }

    /**
     * Each selection clears the comment input first. currentTab is read by setNewMessagesCount to
     * hold back the badge while comments are open, and opening comments resets the unread count to
     * 0.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        clearInput()
        currentTab = tab?.position ?: 0
        when (tab?.position) {
            0 -> {
                edit_layout?.visible()
                input_container?.gone()
            }
            1 -> {
                stream_messages?.visible()
                input_container?.visible()
                setNewMessagesCount(0)
            }
            else -> {
            }
        }
        tab?.customView?.findViewById<TextView>(R.id.tab_text)
            ?.setTextColor(resources.getColor(R.color.videoGalleryTextMain))
        // Both tabs share the view_tab layout, so the badge of whichever tab is selected is
        // emptied and hidden.
        val tabBadge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
        tabBadge?.text = ""
        tabBadge?.invisible()
    }

    override fun onResume() {
        super.onResume()
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
    }

    override fun onPause() {
        super.onPause()
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
        // The preview player is released on every pause; initPlayer has to run again to show it
        // after resuming.
        releasePlayer()
    }

    /**
     * Filters are released here, and releaseStream stops any stream and the preview before the
     * view goes away.
     */
    override fun onDestroyView() {
        keyboardHeightProvider?.close()
        blurFilter.release()
        noFilterRender.release()
        releaseStream()
        releasePlayer()
        stream_messages?.adapter = null
        super.onDestroyView()
    }

    override fun onAuthErrorRtmp() {

    }

    override fun onAuthSuccessRtmp() {

    }

    override fun onConnectionSuccessRtmp() {

    }

    /**
     * This callback may not arrive on the main thread, so the view changes are posted to the main
     * looper.
     */
    override fun onConnectionFailedRtmp(reason: String) {
        Handler(Looper.getMainLooper()).post {
            showLostConnection()
        }
    }

    override fun onDisconnectRtmp() {

    }

    override fun onNewBitrateRtmp(bitrate: Long) {

    }

    /**
     * After a lost connection the video is blurred and only the back button remains; stop is
     * hidden.
     */
    override fun showLostConnection() {
        lost_connection_view?.visible()
        rtmpCamera1?.glInterface?.setFilter(blurFilter)
        stop_stream?.gone()
        back?.visible()
    }

    /**
     * Shows a text overlay over a blurred camera image; buttonsVisible decides whether the confirm
     * and cancel buttons appear.
     */
    override fun showStreamMessage(message: String, buttonsVisible: Boolean) {
        blurring_view?.visible()
        liveStream_message?.text = message
        rtmpCamera1?.glInterface?.setFilter(blurFilter)
        if (buttonsVisible) {
            confirm_container?.visible()
        } else {
            confirm_container?.gone()
        }
    }

    override fun hideStreamMessage() {
        blurring_view?.gone()
        confirm_container?.gone()
        rtmpCamera1?.glInterface?.setFilter(noFilterRender)
    }

    /**
     * The presenter is told to disconnect first, then any running stream is stopped. Removing the
     * surface callback and nulling the camera afterwards makes isStreaming return false and turns
     * later camera calls into no-ops.
     */
    private fun releaseStream() {
        presenter?.disconnectStream()
        if (isStreaming()) {
            rtmpCamera1?.stopStream()
        }
        stream_view?.holder?.removeCallback(this)
        rtmpCamera1?.stopPreview()
        isCameraInit = false
        rtmpCamera1 = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    /**
     * Each surface change resizes the view and restarts the back-camera preview at 1280x720.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        resizeVideo()
        rtmpCamera1?.startPreview(CameraHelper.Facing.BACK, 1280, 720)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        rtmpCamera1?.stopPreview()
    }

    /**
     * Resets the screen to its pre-live state: start visible, stop and live icon hidden, tabs
     * hidden on the edit tab, an editable empty title and no hashtags.
     */
    private fun initStreamUI() {
        clearHashtags()
        stop_stream?.gone()
        back?.visible()
        live_icon?.gone()
        tabs?.invisible()
        tabs?.getTabAt(0)?.select()
        hideStreamMessage()
        stream_title?.isEnabled = true
        stream_title?.setText("")
        start_stream?.visible()
        confirm_stop?.visible()
        stream_title_icon?.gone()
        // The tag picker receives the current tags; its result replaces every chip, refreshes the
        // label and sends the new list to the presenter.
        add_hashtag_button?.setOnClickListener {
            parentActivity?.let { activity ->
                NavigationManager.getInstance(activity).navigateToPostingTags(
                    K.string.chooseTags(),
                    Theme.DARK,
                    ArrayList(getHashtags())
                ) { choosenTags ->
                    clearHashtags()
                    choosenTags.forEach { hashtag ->
                        addHashtag(hashtag)
                    }
                    checkHashtagsList()
                    presenter?.updateStream(getHashtags())
                }
            }
        }
        // Every edit stores the title in the presenter. Once startStream has disabled the field,
        // which is only possible programmatically through the rename popup, each change is also
        // sent with the current hashtags.
        stream_title?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                presenter?.title = p0?.toString()
                if (stream_title?.isEnabled == false) {
                    presenter?.updateStream(getHashtags())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        back?.setOnClickListener { parentActivity?.onBackPressed() }
        start_stream?.setOnClickListener { startStreaming() }
        stop_stream?.setOnClickListener { parentActivity?.onBackPressed() }
        confirm_cancel?.setOnClickListener { hideStreamMessage() }
        confirm_stop?.setOnClickListener { presenter?.stopStream() }
        // Toggles the camera torch and inverts the button colours to match; any exception is
        // printed and the UI is left unchanged.
        flash?.setOnClickListener {
            try {
                rtmpCamera1?.run {
                    if (isLanternEnabled) {
                        disableLantern()
                        flash?.setImageColor(Color.WHITE)
                        flash?.setBackgroundResource(R.drawable.circle_black_alpha_50)
                    } else {
                        enableLantern()
                        flash?.setImageColor(Color.BLACK)
                        flash?.setBackgroundResource(R.drawable.circle_video_gallery_gallery_text_main)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Camera switch failures are swallowed without feedback.
        change_camera?.setOnClickListener {
            try {
                rtmpCamera1?.switchCamera()
            } catch (e: Throwable) {
            }
        }
        // The camera is created last, bound to stream_view with this fragment as its RTMP
        // connection checker. Adding the surface callback is what later starts the preview.
        resizeVideo()
        rtmpCamera1 = RtmpCamera1(stream_view, this)
        stream_view?.holder?.addCallback(this)
    }

    /**
     * hashtags_flow always keeps its last child, and chips are the children before it. With 4
     * children, indices 2, 1 and 0 are removed, and the loop goes downward so removals don't shift
     * the indices still to visit.
     */
    internal fun clearHashtags() {
        if ((hashtags_flow?.childCount ?: 0) > 1) {
            for (i in (hashtags_flow?.childCount ?: 0) - 2 downTo 0) {
                hashtags_flow?.removeViewAt(i)
            }
        }
        checkHashtagsList()
    }

    /**
     * Builds a chip of bold text plus a cross icon; tapping anywhere on the chip removes it and
     * sends the updated list. It is inserted at index 0 so the fixed last child stays last, and
     * the text must be the chip's first child because getHashtags reads getChildAt(0).
     */
    override fun addHashtag(tag: HashtagMention) {
        hashtags_flow?.run {
            val hashTag = LinearLayout(this@RecordStreamFragment.context)
            hashTag.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hashTag.gravity = Gravity.CENTER
            hashTag.orientation = LinearLayout.HORIZONTAL
            val padding = hashTag.resources.dp2px(10F)
            hashTag.setPadding(padding, padding, padding, padding)
            hashTag.setBackgroundResource(R.drawable.round_corners_75_video_gallery_cell_background)
            hashTag.setOnClickListener {
                hashtags_flow?.removeView(hashTag)
                checkHashtagsList()
                presenter?.updateStream(getHashtags())
            }

            val textView = TextView(hashTag.context)
            val textLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            textLp.rightMargin = textView.resources.dp2px(4F)
            textView.layoutParams = textLp
            textView.setTextColor(textView.resources.getColor(R.color.videoGalleryTextMain))
            textView.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
            textView.textSize = 14f
            textView.text = tag.getSuggestiblePrimaryText()
            hashTag.addView(textView)

            val crossView = ImageView(hashTag.context).apply {
                layoutParams = LinearLayout.LayoutParams(resources.dp2px(14F), resources.dp2px(14F))
                setBackgroundResource(R.drawable.circle_video_gallery_gallery_text_main)
                setImageColorResId(R.color.videoGalleryBackground)
                val crossPadding = resources.dp2px(4F)
                setPadding(crossPadding, crossPadding, crossPadding, crossPadding)
                setImageResource(R.drawable.ic_cross)
            }
            hashTag.addView(crossView)

            this.addView(hashTag, 0)
        }
    }

    /**
     * A single child means no chips remain, so the longer prompt is shown; otherwise the short add
     * label is shown.
     */
    internal fun checkHashtagsList() {
        if ((hashtags_flow?.childCount ?: 0) == 1) {
            add_hashtag_label?.text = K.string.addHashtags()
        } else {
            add_hashtag_label?.text = K.string.add()
        }
    }

    /**
     * Reads the first child of every view before the last as text, skips empty text and strips '#'
     * characters, so a chip showing "#music" yields "music". Any child that isn't a ViewGroup
     * holding a TextView is skipped.
     */
    internal fun getHashtags(): List<String> {
        val list = ArrayList<String>()
        if ((hashtags_flow?.childCount ?: 0) > 1) {
            val childCount = hashtags_flow?.childCount ?: 1
            for (x in 0 until childCount - 1) {
                val view = (hashtags_flow?.getChildAt(x) as? ViewGroup)?.getChildAt(0) as? TextView
                view?.text?.run {
                    if (this.isNotEmpty()) {
                        list.add(this.toString().replace("#", ""))
                    }
                }
            }
        }
        return list
    }

    /**
     * Nothing happens until the camera preview is running; the presenter then starts the stream
     * with the current hashtags.
     */
    fun startStreaming() {
        if ((rtmpCamera1?.isOnPreview ?: false)) {
            presenter?.startStream(getHashtags())
        }
    }

    /**
     * Null and zero counts both show the empty-audience text and clear the container background;
     * otherwise the count is shown on a dark rounded background with the live icon.
     */
    private fun updateViewsCount(streamStatus: StreamStatus) {
        if ((streamStatus.viewsCount == null) || (streamStatus.viewsCount == 0L)) {
            views_text?.setText(K.string.noOneIsWatchingYouYet())
            live_icon?.gone()
            views_container?.setBackgroundResource(0)
        } else {
            views_container?.setBackgroundResource(R.drawable.round_corners_36_black_alpha_75)
            live_icon?.visible()
            views_text?.setText("${streamStatus.viewsCount?.bigNumberFormat()} ${streamStatus.viewsCount?.viewersLingvo()}")
        }
    }

    /**
     * An unparsable or null URL leaves uri null, so nothing is shown. The player is 16:9 across
     * the screen width minus 24 dp; a 1080 px width at 3x density gives (1080 - 72) / 16 * 9 = 567
     * px.
     */
    override fun initPlayer(url: String?) {
        var uri: Uri? = null
        try {
            uri = Uri.parse(url)
        } catch (e: Throwable) {

        }
        if (context != null && uri != null) {
            preview_player?.visible()
            val playerHeight = ((getScreenWidth() - resources.dp2px(24F)) / 16F * 9F).toInt()
            preview_player?.setHeightPX(playerHeight)
            val mediaSource = VideoPlayerManager.getVideoMediaSource(uri, true)
            // The media source is wrapped in LoopingMediaSource, so the preview repeats and starts
            // playing as soon as it is prepared.
            player = SimpleExoPlayer.Builder(context ?: return)
                .setTrackSelector(VideoPlayerManager.getAdaptiveVideoTrackSelection(requireContext()))
                .setLoadControl(VideoPlayerManager.getExoPlayerLoadControl())
                .build()
            preview_player?.player = player
            player?.prepare(LoopingMediaSource(mediaSource))
            player?.playWhenReady = true
        }
    }

    /**
     * The field is nulled in finally, so it is cleared even if release throws, and a later call
     * does nothing.
     */
    private fun releasePlayer() {
        player?.playWhenReady = false
        try {
            player?.release()
        } finally {
            player = null
        }
    }

    /**
     * Reuses the end-of-stream overlay. With allowPublish the stop button becomes a publish button
     * that works only once the presenter has a streamPreview, using the stored title or an empty
     * one. Otherwise it is hidden, and cancel always finishes the activity.
     */
    override fun showStoppedStream(allowPublish: Boolean) {
        showStreamMessage(K.string.liveStreamHasEnded(), true)
        if (allowPublish) {
            confirm_stop?.visible()
            confirm_stop?.text = K.string.publish()
            confirm_stop?.setOnClickListener {
                presenter?.streamPreview?.apply {
                    presenter?.publish(presenter?.title ?: "", this, getHashtags())
                }
            }
        } else {
            confirm_stop?.invisible()
        }
        confirm_cancel?.setOnClickListener { cancelStreamPublishing() }
    }

    override fun showLoader() {
        loader?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        loader?.gone()
        super.hideLoader()
    }

    /**
     * Called by the presenter once it has a stream URL, and ignored if the camera is gone.
     * Orientation is first locked to the current one, with portrait when it is unknown.
     */
    override fun startStream(streamUrl: String) {
        if (rtmpCamera1 != null) {
            if (resources.isPortrait()) {
                parentActivity?.setPortrait()
            } else if (resources.isLandscape()) {
                parentActivity?.setLandscape()
            } else {
                parentActivity?.setPortrait()
            }
            // Audio and video must both prepare successfully before publishing. Video is 1280x720
            // at 24 fps with a bitrate of 1000 * 2187 = 2,187,000, rotated 90 in portrait or
            // unknown orientation and 0 in landscape; if either step fails, a generic error is
            // shown.
            if (rtmpCamera1?.prepareAudio(66000, 44100, true, false, false) == true &&
                rtmpCamera1?.prepareVideo(
                    1280,
                    720,
                    24,
                    1000 * 2187,
                    if (resources.isPortrait()) 90 else if (resources.isLandscape()) 0 else 90
                ) == true
            ) {
                rtmpCamera1?.startStream(streamUrl)
                stop_stream?.visible()
                back?.gone()
                live_icon?.visible()
                start_stream?.gone()
                tabs?.visible()
                // Disabling the title switches its watcher into live mode, so from now on each
                // title change is pushed to the presenter.
                stream_title?.isEnabled = false
                stream_title_icon?.visible()
                stream_title_icon?.setOnClickListener {
                    // The rename popup writes its result into the disabled title field, which
                    // fires the watcher and sends the update.
                    UpdateStreamTitlePopup.newInstance(presenter?.title ?: "") {
                        stream_title?.setText(it)
                    }.show(parentActivity?.supportFragmentManager)
                }
            } else {
                showError(K.string.unknown())
            }
        }
    }

    override fun stopStream() {
        if (isStreaming()) {
            rtmpCamera1?.stopStream()
        }
    }

    /**
     * Reports false when the camera has been released or never created.
     */
    override fun isStreaming() = rtmpCamera1?.isStreaming ?: false

    override fun updateStreamStatus(streamStatus: StreamStatus) {
        updateViewsCount(streamStatus)
        // Likes are updated only when present; a null count leaves the previous text.
        streamStatus.likesCount?.run {
            like_count?.text = this.toLong().bigNumberFormat()
        }
    }

    override fun cancelStreamPublishing() {
        parentActivity?.finish()
    }

    /**
     * Fills the width at 9:16 and scales up when that is shorter than maxVideoViewHeight. On
     * 1080x2400 the height is 1920, already over 1440, so it stays; on a 3400 px tall screen the
     * limit is 2040, giving a scale of 1.0625 and 1147x2040. onSlide uses the stored height.
     */
    private fun resizeVideo() {
        var width = getScreenWidth()
        val videoHeightRatio = 16F / 9F
        var height = (width * videoHeightRatio).toInt()
        if (height < maxVideoViewHeight) {
            val scale = maxVideoViewHeight / height.toFloat()
            width = (width * scale).toInt()
            height = (height * scale).toInt()
            stream_view?.setWidthPX(width)
        } else {
            stream_view?.setWidthPX(width)
        }
        previewVideoViewHeight = height
        stream_view?.setHeightPX(previewVideoViewHeight)
        lost_connection_view?.setHeightPX(previewVideoViewHeight)
    }

    /**
     * Only messages from other users add to the unread badge; the list scrolls to position 0 on
     * every new message.
     */
    override fun addMessage(message: StreamMessage) {
        streamMessageAdapter?.addNewMessage(message)
        stream_messages?.autoScrollToPosition(0)
        if (message.user?.id != ConfigManager.getUserModel()?.id) {
            setNewMessagesCount(newMessagesCount + 1)
        }
    }

    private var newMessagesCount: Int = 0

    /**
     * The badge on the comments tab is shown only for a positive count while another tab is open.
     * It is never hidden here, only when a tab is selected.
     */
    private fun setNewMessagesCount(integer: Int) {
        newMessagesCount = integer
        val tabBadge = tabs?.getTabAt(1)?.customView?.findViewById<TextView>(R.id.tab_badge)
        if (newMessagesCount > 0 && currentTab != 1) {
            tabBadge?.visible()
            tabBadge?.text = newMessagesCount.bigNumberFormat()
        }
    }

    /**
     * Besides the texts, this assigns the bottom sheet behaviour with its height and peek. The
     * slide callback in onViewCreated needs that behaviour to exist already. The title is limited
     * to 100 characters with emoji filtered out.
     */
    override fun initTextFieldsRemote() {
        stop_stream?.text = K.string.endLive()
        share_stream_label?.text = K.string.share().capitalize()
        confirm_cancel?.text = K.string.cancel()
        confirm_stop?.text = K.string.endLiveNow()
        val title = SpannableStringBuilder()
        title.append(K.string.addTitle())
        title.append(" ")
        val optional = "(${K.string.optional().toLowerCase()})"
        title.append(context?.let { optional.highlight(it, R.color.videoGalleryTextDarkGray) } ?: optional)
        stream_title?.hint = title
        stream_comment?.hint = K.string.comment()
        stream_title?.addFilters(arrayListOf(EmojiFilter(), InputFilter.LengthFilter(100)))
        views_text?.setText(K.string.notLiveYet())
        bottom_sheet?.setHeightPX(bottomSheetHeight)
        bottoSheetBehaviour = BottomSheetBehavior.from(bottom_sheet)
        bottoSheetBehaviour?.peekHeight = bottomSheetPeek
        lost_connection_label?.setText(K.string.lostConnection())
    }

    /**
     * Ignores events for other streams, runs on the main thread, and defaults a missing likes
     * count to 0, so the like text is always refreshed through updateStreamStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStreamUpdateEvent(streamUpdateStatsEvent: UpdateStreamStatsEvent) {
        if (streamUpdateStatsEvent.stream?.id == presenter?.stream?.id) {
            val stats = StreamStatus()
            stats.viewsCount = streamUpdateStatsEvent.stream?.viewsCount
            stats.likesCount = streamUpdateStatsEvent.stream?.likesCount?.toLong() ?: 0
            updateStreamStatus(stats)
        }
    }
}
