/*
 * Wraps a CameraView in a fragment that takes story photos and videos and reports results through
 * OnCameraStoryListener. The host drives it with tryToMakePhoto, tryToStartVideo and
 * tryToStopVideo. Captured files are written with FileUtils.createInternalFile and passed on as
 * file URIs, while failures become message strings. Starting video takes two steps:
 * tryToStartVideo sets isStartVideo and switches the mode to VIDEO, and onCameraOpened then begins
 * recording and clears the flag. After onVideoTaken the mode returns to PICTURE, so photos work
 * again. The camera opens and closes with fragment visibility and is destroyed with the view.
 */
package com.veltaza.feedc.screens.livestream.camera

import android.net.Uri
import android.os.Bundle
import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.screens.livestream.StreamActivity
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.SystemUtils
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.FileCallback
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.controls.VideoCodec
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.otaliastudios.cameraview.size.SizeSelectors
import kotlinx.android.synthetic.main.screen_story_camera.*
import java.io.File
import java.io.IOException

class CameraStoryFragment : BaseFragment<StreamActivity, CameraStoryPresenter>(),
    CameraStoryView {
    /**
     * Set by newInstance; while it is null, every event is dropped through the safe calls.
     */
    var onCameraStoryListener: OnCameraStoryListener? = null
    /**
     * True only between tryToStartVideo and the next onCameraOpened, and carries the video request
     * across the camera reopening.
     */
    private var isStartVideo = false


    override fun getLayoutResource(): Int = R.layout.screen_story_camera

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated runs; it stays null if the fragment has no context.
        presenter = context?.let { CameraStoryPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        // Each fade is a quarter of the screen height, e.g. a 1920 px screen gives 480 px fades.
        top_fade?.setHeightPX((0.25f * getScreenHeight()).toInt())
        bottom_fade?.setHeightPX((0.25f * getScreenHeight()).toInt())
        initUI()
    }

    interface OnCameraStoryListener {
        fun onPhotoTaken(uri: Uri)
        fun onVideoStarted()
        fun onVideoFinished()
        fun onVideoTaken(uri: Uri)
        fun onCameraError(message: String)
    }

    override fun initTextFieldsRemote() {

    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        cameraView?.open()
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
        cameraView?.close()

    }


    override fun onDestroyView() {
        super.onDestroyView()
        cameraView?.destroy()
    }

    companion object {
        /**
         * The listener is kept only in a field, not in arguments, so an instance the system
         * recreates starts with a null listener.
         */
        fun newInstance(onCameraStoryListener: OnCameraStoryListener?): CameraStoryFragment {
            val fragment: CameraStoryFragment = CameraStoryFragment()
            fragment.onCameraStoryListener = onCameraStoryListener
            return fragment
        }
    }

    private fun initUI() {
        // Starting in PICTURE mode is what lets tryToMakePhoto take pictures before any video is
        // recorded.
        cameraView?.mode = Mode.PICTURE
        cameraView?.setLifecycleOwner(this)
        cameraView?.videoBitRate = 2187000
        cameraView?.videoCodec = VideoCodec.H_264
        cameraView?.audio = Audio.ON
        // SizeSelectors.and keeps only sizes that pass both limits, so the video is at most 1280
        // wide and 720 high.
        cameraView?.setVideoSize(SizeSelectors.and(SizeSelectors.maxWidth(1280), SizeSelectors.maxHeight(720)))
        cameraView?.pictureFormat = PictureFormat.JPEG
        cameraView?.engine = Engine.CAMERA1
        cameraView?.facing = Facing.BACK
        cameraView?.flash = Flash.OFF
        cameraView?.pictureMetering = true
        cameraView?.audioBitRate = 66000
        cameraView?.previewFrameRate = 24f
        cameraView?.preview = Preview.GL_SURFACE


        // Pinch zooms and tap focuses; other gestures keep the library defaults.
        cameraView?.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        cameraView?.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)

        // The button background mirrors the torch state, so it must be changed together with
        // cameraView.flash.
        flash?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Torch toggles off; any other state switches the torch on
                when (cameraView?.flash) {
                    Flash.TORCH -> {
                        flash?.setBackgroundResource(R.drawable.round_corners_10_transparent_with_white_border)
                        cameraView?.flash = Flash.OFF
                    }
                    else -> {
                        flash?.setBackgroundResource(R.drawable.flash_enabled)
                        cameraView?.flash = Flash.TORCH
                    }
                }
            }

        })

        change_camera?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The background is reset first because the flash ends up OFF on either camera
                // after the toggle.
                flash?.setBackgroundResource(R.drawable.round_corners_10_transparent_with_white_border)
                cameraView?.toggleFacing()
                // Facing is read after toggleFacing, so this branch describes the new camera; on
                // the front camera the torch is turned off and its button hidden.
                if (cameraView?.facing == Facing.BACK) {
                    flash?.visible()
                } else {
                    flash?.invisible()
                    cameraView?.flash = Flash.OFF
                }
            }

        })

        cameraView?.addCameraListener(object : CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {
                // Recording starts once the camera reopens in video mode
                if (isStartVideo) {
                    // Each recording gets a new internal video file.
                    cameraView?.takeVideo(FileUtils.createInternalFile(context, FileUtils.FileType.VIDEO))
                    // Clearing the flag keeps later reopenings, such as the one in
                    // onFragmentVisible, from starting another recording.
                    isStartVideo = false
                    SystemUtils.vibrate(50)
                }
            }

            override fun onCameraError(exception: CameraException) {
                super.onCameraError(exception)
                // Uses the localized message, or toString when that is null, so the listener
                // always gets a non-null string.
                onCameraStoryListener?.onCameraError(exception.localizedMessage ?: exception.toString())
            }

            override fun onVideoTaken(result: VideoResult) {
                onCameraStoryListener?.onVideoTaken(Uri.fromFile(result.file))
                // Switching back to PICTURE happens only after the file is reported, and it
                // reopens the camera for photos.
                cameraView?.mode = Mode.PICTURE
            }

            override fun onVideoRecordingStart() {
                onCameraStoryListener?.onVideoStarted()

            }
            override fun onVideoRecordingEnd() {
                onCameraStoryListener?.onVideoFinished()
            }

            override fun onCameraClosed() {
            }

            override fun onPictureTaken(result: PictureResult) {
                try {
                    // The picture is written asynchronously to a new internal image file, and the
                    // result arrives in onFileReady.
                    result.toFile(FileUtils.createInternalFile(context, FileUtils.FileType.IMAGE),
                        object : FileCallback {
                            override fun onFileReady(file: File?) {
                                // A null file means the write failed, so it is reported as an
                                // error instead of a photo.
                                if (file == null) {
                                    onCameraStoryListener?.onCameraError("Picture could not be saved")
                                    return
                                }
                                val uri = Uri.fromFile(file)
                                onCameraStoryListener?.onPhotoTaken(uri)
                            }

                        })
                } catch (e: IOException) {
                    // Any IOException thrown in this block is reported with the same message
                    // fallback as camera errors.
                    onCameraStoryListener?.onCameraError(e.localizedMessage ?: e.toString())
                }
            }


        })

    }

    fun tryToMakePhoto() {
        // Requests made in VIDEO mode, including while a recording is pending, are ignored.
        if (cameraView?.mode == Mode.PICTURE) {
            cameraView?.takePicture()
        }
    }

    fun tryToStartVideo() {
        // Nothing is recorded here; the mode change reopens the camera, and onCameraOpened starts
        // the recording.
        isStartVideo = true
        cameraView?.mode = Mode.VIDEO
    }

    fun tryToStopVideo() {
        // Does nothing unless a recording is running; stopping one leads to onVideoRecordingEnd
        // and then onVideoTaken.
        if (cameraView != null && cameraView!!.isTakingVideo) {
            cameraView?.stopVideo()
        }
    }
}
