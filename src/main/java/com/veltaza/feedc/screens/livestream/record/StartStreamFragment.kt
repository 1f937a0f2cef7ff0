/*
 * Runs a live RTMP broadcast from the device camera and draws its overlay: viewer and vote counts,
 * chat messages and an end-of-stream dialog. onResume calls initStreamUI, which builds a new
 * RtmpCamera1 on stream_view and registers this fragment as the surface callback. surfaceChanged
 * then starts the preview. startStreaming asks the presenter for a stream, and the presenter
 * answers through startStream(url), which prepares the encoders and goes live. onPause stops and
 * releases everything, so each resume starts again from a fresh camera.
 */
package com.veltaza.feedc.screens.livestream.record

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.autoScrollToPosition
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.isLandscape
import com.veltaza.feedc.extensions.isPortrait
import com.veltaza.feedc.extensions.screenHeight
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setLandscape
import com.veltaza.feedc.extensions.setPortrait
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.viewersLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.models.StreamMessage
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.models.StreamStatus
import com.veltaza.feedc.screens.livestream.StreamActivity
import com.veltaza.feedc.screens.livestream.adapter.StreamMessageAdapter
import com.veltaza.feedc.screens.livestream.posting.PostingStreamPopup
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.rtmp.RtmpCamera1
import com.pedro.rtplibrary.view.LightOpenGlView

import kotlinx.android.synthetic.main.screen_record_stream.view.*

import net.ossrs.rtmp.ConnectCheckerRtmp

class StartStreamFragment : BaseFragment<StreamActivity, StartStreamPresenter>(), StartStreamView, SurfaceHolder.Callback{

    /**
     * Created in initStreamUI and set to null in releaseStream, so it is null between onPause and
     * the next onResume, and also during onViewCreated.
     */
    private var rtmpCamera1: RtmpCamera1? = null
    private var streamMessageAdapter: StreamMessageAdapter? = null

    /**
     * onStreamStarted fires only after both encoders prepare and the stream starts;
     * onStreamStopped fires on every onPause, even if nothing was streaming.
     */
    interface OnStreamListener {
        fun onStreamStarted()
        fun onStreamStopped()
    }

    /**
     * Assigned only in newInstance, so a fragment built any other way has no listener.
     */
    private var onStreamListener: OnStreamListener? = null

    /**
     * Stays null until showStoppedStream runs; after that, onResume shows the ended dialog again
     * with the same publish choice.
     */
    private var stoppedAllowPublish: Boolean? = null

    companion object {
        fun newInstance(onStreamListener: OnStreamListener?) : StartStreamFragment{
            val fragment = StartStreamFragment()
            fragment.onStreamListener = onStreamListener
            return fragment
        }
    }

    override fun getLayoutResource(): Int = R.layout.screen_record_stream

    override fun initTextFieldsRemote() {

        view?.stop_stream?.text = K.string.endLive()
        view?.confirm_cancel?.text = K.string.cancel()
        view?.confirm_stop?.text = K.string.endLiveNow()
        view?.confirm_stop?.setClickEnabled(true)
        view?.views_text?.text = K.string.noOneIsWatchingYouYet()

    }

    /**
     * The presenter is assigned before super.onViewCreated, so it is already set while the base
     * class runs; it stays null if there is no context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { StartStreamPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        handleOrientation()
    }

    override fun onResume() {
        super.onResume()

        initStreamUI()
        stoppedAllowPublish?.let { showStoppedStream(it) }
    }

    /**
     * A live stream is stopped through the presenter first, and then the camera is released
     * locally.
     */
    override fun onPause() {
        super.onPause()

        if(rtmpCamera1?.isStreaming == true)
            presenter?.stopStream()

        releaseStream()

        onStreamListener?.onStreamStopped()
    }

    /**
     * releaseStream runs again here; after onPause the camera is already null, so only
     * presenter?.disconnectStream does anything.
     */
    override fun onDestroyView() {
        view?.messages?.adapter = null
        super.onDestroyView()

        releaseStream()
    }

    /**
     * Disconnects the presenter, ends any live stream, and removes the surface callback before
     * stopping the preview. Removing the callback first means a late surfaceChanged cannot start a
     * preview on a camera being dropped.
     */
    private fun releaseStream(){

        presenter?.disconnectStream()

        if(rtmpCamera1?.isStreaming == true)
            rtmpCamera1?.stopStream()

        val videoView = view?.findViewById<LightOpenGlView>(R.id.stream_view)
        videoView?.holder?.removeCallback(this)

        rtmpCamera1?.stopPreview()
        rtmpCamera1 = null
    }

    /**
     * Each surface change restarts the back-camera preview at 1280x720 and refits the view.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        rtmpCamera1?.startPreview(CameraHelper.Facing.BACK, 1280, 720)

        resizeVideo()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    /**
     * Puts the screen back into its pre-live state, wires the buttons and creates a new camera; it
     * runs on every resume.
     */
    private fun initStreamUI(){

        view?.vote_container?.gone()
        view?.stop_stream?.gone()

        view?.blurring_view?.gone()
        view?.confirm_stop?.visible()

        view?.confirm_container?.gone()

        view?.stop_stream?.setOnClickListener {
            view?.blurring_view?.visible()
            view?.confirm_container?.visible()

            view?.liveStream_message?.text = K.string.endLiveConfirmTitle()
        }

        view?.confirm_cancel?.setOnClickListener {
            view?.blurring_view?.gone()
            view?.confirm_container?.gone()

        }

        // This first binding asks the presenter to stop; showStoppedStream later rebinds the same
        // button to share the stream.
        view?.confirm_stop?.setOnClickListener {
            presenter?.stopStream()
            view?.loader?.gone()
        }

        // Toggles the torch; any Throwable from the camera is printed, not thrown.
        view?.flash?.setOnClickListener {
            try {
                if(rtmpCamera1 != null && rtmpCamera1?.isLanternEnabled == true){
                    rtmpCamera1?.disableLantern()
                }
                else rtmpCamera1?.enableLantern()
            }
            catch (e: Throwable){
                e.printStackTrace()
            }
        }

        view?.change_camera?.setOnClickListener {
            try {
                rtmpCamera1?.switchCamera()
            } catch (ignore: Throwable) {}
        }


        resizeMessages()

        streamMessageAdapter = context?.let { StreamMessageAdapter(it) }
        // With reverseLayout, position 0 is drawn at the bottom, and addMessage scrolls to
        // position 0.
        view?.messages?.layoutManager = LinearLayoutManager(context).apply { reverseLayout = true }
        view?.messages?.adapter = streamMessageAdapter

        view?.tv_liveStream_likes?.text = K.string.vote1()

        rtmpCamera1 = RtmpCamera1(view?.stream_view, object : ConnectCheckerRtmp {
            override fun onAuthSuccessRtmp() {
            }

            override fun onNewBitrateRtmp(bitrate: Long) {
            }

            override fun onConnectionSuccessRtmp() {
            }

            override fun onAuthErrorRtmp() {
            }

            override fun onDisconnectRtmp() {
            }

            override fun onConnectionFailedRtmp(reason: String) {
                // While retries are left (setReTries below), the camera connects again after 5 s
                // and the stream goes on.
                if (rtmpCamera1?.reTry(5000, reason) == true) return
                // Retries are used up, so the stop is posted to the main looper and
                // presenter.stopStream runs on the UI thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        presenter?.stopStream()
                    }
                })
            }
        }).apply {
            // 60 retries at 5000 ms each allow about 300 s of reconnecting before the stream is
            // stopped.
            setReTries(60)
        }

        // Once this callback is registered, the next surfaceChanged starts the preview.
        view?.stream_view?.holder?.addCallback(this)
    }

    /**
     * Does nothing unless the preview is running, so a call before surfaceChanged is silently
     * dropped.
     */
    fun startStreaming(title: String){
        if(rtmpCamera1?.isOnPreview == true){
            presenter?.startStream(title)
        }
    }

    /**
     * Null and 0 both show the "no one watching" text; any other count, such as 1500, shows the
     * formatted number followed by its viewer word.
     */
    private fun updateViewsCount(streamStatus: StreamStatus){

        if(streamStatus.viewsCount == null || streamStatus.viewsCount == 0L){
            view?.views_text?.text = K.string.noOneIsWatchingYouYet()
        }
        else {
            view?.views_text?.text =
                "${streamStatus.viewsCount?.bigNumberFormat()} ${streamStatus.viewsCount?.viewersLingvo()}"
        }
    }

    /**
     * A null likesCount leaves the previous text in place.
     */
    private fun updateLikesCount(streamStatus: StreamStatus){

        streamStatus.likesCount?.let{
            val newValue = it.toLong()

            view?.tv_liveStream_likes?.text = "${streamStatus.likesCount?.bigNumberFormat()} ${streamStatus.likesCount?.votesLingvo()}"
        }

    }

    /**
     * Shows the ended dialog. When publishing is allowed, confirm_stop requests the stream
     * preview; otherwise it is made invisible, not gone. Cancel closes the activity.
     */
    override fun showStoppedStream(allowPublishStream: Boolean) {
        stoppedAllowPublish = allowPublishStream
        view?.confirm_container?.visible()
        view?.blurring_view?.visible()

        view?.liveStream_message?.text = K.string.liveStreamHasEnded()

        if (allowPublishStream) {
            view?.confirm_stop?.visible()
            view?.confirm_stop?.text = K.string.shareOnFeed()
            view?.confirm_stop?.setOnClickListener {
                showLoader()
                view?.loader?.gone()
                presenter?.getStreamPreview()
            }
        }
        else view?.confirm_stop?.invisible()

        view?.confirm_cancel?.setOnClickListener { cancelStreamPublishing() }
    }

    override fun showLoader() {
        view?.loader?.visible()
        view?.confirm_stop?.showLoader()

        super.showLoader()
    }

    override fun hideLoader() {
        view?.loader?.gone()
        view?.confirm_stop?.hideLoader()

        super.hideLoader()
    }

    /**
     * Fixes the activity to its current orientation and prepares audio: 66*1000 = 66000 bitrate,
     * 44100 Hz, stereo. It then prepares video: 1280x720, 24 fps, 2187*1000 = 2187000 bitrate,
     * rotation 90 in portrait and 0 in landscape. If either step fails, it shows an error and does
     * not start.
     */
    override fun startStream(streamUrl: String) {
        rtmpCamera1?.let { camera ->

            when {
                resources.isPortrait -> parentActivity?.setPortrait()
                resources.isLandscape -> parentActivity?.setLandscape()
                
                else -> parentActivity?.setPortrait()
            }

            if (camera.prepareAudio(66*1000, 44100, true, false, false)) {
                if (camera.prepareVideo(1280, 720, 24, 2187 * 1000, if(resources.isPortrait) 90 else if(resources.isLandscape) 0 else 90)) {

                    rtmpCamera1?.startStream(streamUrl)

                    view?.vote_container?.visible()
                    view?.stop_stream?.visible()

                    onStreamListener?.onStreamStarted()
                }
                else showError(K.string.unknown())
            }
            else showError(K.string.unknown())
        }
    }

    /**
     * Stops only the local encoder; the presenter is not called from here.
     */
    override fun stopStream() {
        if(rtmpCamera1?.isStreaming == true){
            rtmpCamera1?.stopStream()
        }
    }

    override fun updateStreamStatus(streamStatus: StreamStatus) {

        updateViewsCount(streamStatus)
        updateLikesCount(streamStatus)
    }

    override fun addMessage(message: StreamMessage) {
        streamMessageAdapter?.addItem(message)
        view?.messages?.autoScrollToPosition(0)
    }

    /**
     * Finishes without setting a result.
     */
    override fun cancelStreamPublishing() {
        parentActivity?.finish()
    }

    /**
     * Returns the preview to the caller as RESULT_OK with STREAM_PREVIEW_EXTRA, then closes the
     * activity.
     */
    override fun startPostingStream(stream: StreamPreview) {

        val intent = Intent().apply {
            putExtra(PostingStreamPopup.STREAM_PREVIEW_EXTRA, stream)
        }

        parentActivity?.setResult(Activity.RESULT_OK, intent)
        parentActivity?.finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        resizeVideo()
        resizeMessages()
        handleOrientation()
    }

    /**
     * Width is the screen width and height is width*16/9. For a 1080 px screen, the height is
     * 1920; with a 2340 px screen height, both axes scale by 2340/1920 ≈ 1.22 so the view fills
     * the height. Otherwise the scale resets to 1.
     */
    private fun resizeVideo(){
        val viewWidth = screenWidth
        val viewHeight = screenHeight

        view?.stream_view?.setWidthPX(viewWidth)

        val streamViewHeight = (viewWidth * (16f/9f)).toInt()

        view?.stream_view?.setHeightPX(streamViewHeight)

        if(streamViewHeight < viewHeight){
            val scale = viewHeight.toFloat()/streamViewHeight.toFloat()

            view?.stream_view?.scaleX = scale
            view?.stream_view?.scaleY = scale
        }
        else {
            view?.stream_view?.scaleX = 1f
            view?.stream_view?.scaleY = 1f
        }
    }

    /**
     * The message list height is one third of the screen height, for example 780 px on a 2340 px
     * screen.
     */
    private fun resizeMessages() {
        val newWidth = (screenHeight * (1f / 3f)).toInt()

        view?.messages_container?.setHeightPX(newWidth)
        view?.messages?.setHeightPX(newWidth)
    }

    /**
     * Each fade is 25% of the screen height. Portrait stacks the controls vertically and rotates
     * the preview 90; landscape lays them out horizontally at 0. Confirm buttons are the screen
     * width minus 48dp in portrait and half the width minus 48dp in landscape. When this runs from
     * onViewCreated, the camera is still null, so the preview rotation applies only on
     * configuration changes.
     */
    private fun handleOrientation() {

        view?.top_fade?.setHeightPX((screenHeight* 0.25f).toInt())
        view?.bottom_fade?.setHeightPX((screenHeight* 0.25f).toInt())

        when {
            resources.isPortrait -> {
                view?.controls_buttons?.orientation = LinearLayout.VERTICAL
                rtmpCamera1?.setPreviewOrientation(90)

                view?.confirm_cancel?.setWidthPX(screenWidth - resources.dp2px(48f))
                view?.confirm_stop?.setWidthPX(screenWidth - resources.dp2px(48f))
            }
            resources.isLandscape -> {
                view?.controls_buttons?.orientation = LinearLayout.HORIZONTAL
                rtmpCamera1?.setPreviewOrientation(0)

                view?.confirm_cancel?.setWidthPX((screenWidth / 2f).toInt() - resources.dp2px(48f))
                view?.confirm_stop?.setWidthPX((screenWidth / 2f).toInt() - resources.dp2px(48f))
            }
        }

    }
}
