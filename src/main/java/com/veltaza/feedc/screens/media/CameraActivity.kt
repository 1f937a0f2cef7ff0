/*
 * Runs a camera screen that captures one photo or one video and hands it back to the caller as a
 * file Uri in the activity result. The ARG_MODE extra picks the starting capture mode and whether
 * the user may switch between photo and video. init configures the camera view and registers the
 * listener whose callbacks save or take the result, set RESULT_OK or RESULT_CANCELED and finish.
 * The camera is opened in onResume, closed in onPause and destroyed in onDestroy.
 */
package com.veltaza.feedc.screens.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ui.CountUpTimer
import com.veltaza.feedc.utils.view.UploadingDialog
import com.otaliastudios.cameraview.CameraListener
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

import kotlinx.android.synthetic.main.activity_camera.*

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Класс активити, для записи видео и снятия фото
 *
 */
class CameraActivity : BaseActivity<BasePresenter<*>>() {

  /**
   * These are the values read from the ARG_MODE extra. Any other value, including a missing extra,
   * falls into the last branch of init, which shows the photo/video switcher.
   */
  companion object {
    val REQUEST_CODE = 8739
    val ARG_MODE = "ARG_MODE"
    val MODE_PHOTO = "MODE_PHOTO"
    val MODE_VIDEO = "MODE_VIDEO"
    val MODE_IMAGE_AND_VIDEO = "MODE_IMAGE_AND_VIDEO"
  }

  internal var progressDialog: UploadingDialog? = null

  private var mode: String? = MODE_PHOTO

  override fun getLayoutResource(): Int = R.layout.activity_camera

  override fun initTextFieldsRemote() {
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra gives null here, and init then treats it like MODE_IMAGE_AND_VIDEO.
    mode = intent?.getStringExtra(ARG_MODE)
    hideLoader()
    // init creates progressDialog, so it exists before any click handler below can use it.
    init()

    // The switcher icon shows the action the next tap will perform, so it is set to the opposite
    // of the mode just chosen.
    photo_video_camera_switcher?.setOnClickListener {
      if (cameraView?.mode == Mode.PICTURE) {
        photo_video_camera_switcher?.displayActionWillSwitchPhoto()
        cameraView?.mode = Mode.VIDEO
        record_button?.displayVideoRecordStateReady()
      } else {
        photo_video_camera_switcher?.displayActionWillSwitchVideo()
        cameraView?.mode = Mode.PICTURE
        record_button?.displayPhotoState()
      }
    }

    // The other controls are locked at once so that facing, flash or mode cannot change during
    // capture.
    record_button?.setOnClickListener {
      disableActions()
      when (cameraView?.mode) {
        Mode.PICTURE -> {
          cameraView?.takePicture()
          // The dialog is shown at full progress as a busy indicator until onPictureTaken finishes
          // the activity.
          progressDialog?.show()
          progressDialog?.setTitle(K.string.capturing())
          progressDialog?.updateProgress(100, 100)

        }
        Mode.VIDEO -> {
          // The first tap records into a new internal video file, and the second tap stops it,
          // which leads to onVideoTaken.
          if (cameraView?.isTakingVideo == true) {
            cameraView?.stopVideo()
          } else {
            record_button?.displayVideoRecordStateInProgress()
            cameraView?.takeVideo(FileUtils.createInternalFile(this, FileUtils.FileType.VIDEO))
          }
        }
        else -> {}
      }
    }

    front_back_camera_switcher?.setOnClickListener {
      cameraView?.toggleFacing()
      // Flash is offered only on the back camera. Switching to the front forces it OFF so that a
      // torch setting does not carry over.
      if (cameraView?.facing == Facing.BACK) {
        flash_switch_view?.visible()
        front_back_camera_switcher?.displayFrontCamera()
      } else {
        flash_switch_view?.gone()
        cameraView?.flash = Flash.OFF
        front_back_camera_switcher?.displayBackCamera()
      }
    }

    flash_switch_view?.setOnClickListener {
      // Taps cycle the flash from AUTO to TORCH to OFF and back to AUTO. Any other value, such as
      // ON, goes to AUTO.
      when (cameraView?.flash) {
        Flash.AUTO -> {
          flash_switch_view?.displayFlashAuto()
          cameraView?.flash = Flash.TORCH
        }
        Flash.TORCH -> {
          flash_switch_view?.displayFlashOn()
          cameraView?.flash = Flash.OFF
        }
        else -> {
          flash_switch_view?.displayFlashOff()
          cameraView?.flash = Flash.AUTO
        }
      }
    }
  }

  private fun disableActions() {
    photo_video_camera_switcher?.isEnabled = false
    front_back_camera_switcher?.isEnabled = false
    flash_switch_view?.isEnabled = false
  }

  private fun init() {
    // Capture starts in PICTURE mode. Only MODE_VIDEO changes that, and it also hides the
    // switcher.
    cameraView?.mode = Mode.PICTURE

    if (mode == MODE_PHOTO) {
      photo_video_camera_switcher?.gone()
    } else if (mode == MODE_VIDEO) {
      cameraView?.mode = Mode.VIDEO
      photo_video_camera_switcher?.gone()
    } else {
      photo_video_camera_switcher?.visible()
    }

    cameraView?.setLifecycleOwner(this)
    cameraView?.videoBitRate = 2187000
    cameraView?.videoCodec = VideoCodec.H_264
    cameraView?.audio = Audio.ON
    // Recorded video is limited to sizes no larger than 1280 wide and 720 high.
    cameraView?.setVideoSize(SizeSelectors.and(
            SizeSelectors.maxWidth(1280),
            SizeSelectors.maxHeight(720)))

    cameraView?.pictureFormat = PictureFormat.JPEG
    cameraView?.engine = Engine.CAMERA1
    cameraView?.facing = Facing.BACK
    cameraView?.flash = Flash.OFF
    cameraView?.audioBitRate = 66000
    cameraView?.previewFrameRate = 24F
    cameraView?.preview = Preview.GL_SURFACE
    cameraView?.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
    cameraView?.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)

    front_back_camera_switcher?.displayFrontCamera()
    flash_switch_view?.displayFlashOff()
    photo_video_camera_switcher?.displayActionWillSwitchVideo()
    record_duration_text?.gone()

    progressDialog = UploadingDialog(this)

    cameraView?.addCameraListener(object : CameraListener() {
      override fun onPictureTaken(result: PictureResult) {
        try {
          // The callback gets null when writing fails and then returns RESULT_CANCELED. An
          // IOException from creating the file also cancels, and every branch finishes.
          result.toFile(FileUtils.createInternalFile(this@CameraActivity, FileUtils.FileType.IMAGE)) { file ->
            if (file != null) {
              val intent = Intent()
              intent.data = Uri.fromFile(file)
              setResult(Activity.RESULT_OK, intent)
            } else {
              setResult(Activity.RESULT_CANCELED)
            }
            finish()
          }
        } catch (e: IOException) {
          setResult(Activity.RESULT_CANCELED)
          finish()
        }
      }

      // The video has already been written to the file passed to takeVideo, so only its Uri is
      // returned.
      override fun onVideoTaken(result: VideoResult) {
        val intent = Intent()
        intent.data = Uri.fromFile(result.file)
        setResult(Activity.RESULT_OK, intent)
        finish()
      }

      override fun onVideoRecordingStart() {
        videoRecordTimer.start()
      }

      // The dialog covers the gap between the end of recording and onVideoTaken.
      override fun onVideoRecordingEnd() {
        videoRecordTimer.stop()
        progressDialog?.show()
        progressDialog?.setTitle(K.string.capturing())
        progressDialog?.updateProgress(100, 100)
      }
    })
  }

  /**
   * The timer ticks every 1000 ms and prints whole minutes plus leftover seconds. For example,
   * 75000 ms gives 1 minute and 75 − 60 = 15 seconds, shown as "01:15".
   */
  val videoRecordTimer = object : CountUpTimer(1000L) {
    override fun onTick(elapsedTime: Long) {
      record_duration_text?.visible()
      record_duration_text?.text = String.format(Locale.getDefault(), "%02d:%02d",
              TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
              TimeUnit.MILLISECONDS.toSeconds(elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)))
    }
  }

  override fun onResume() {
    super.onResume()
    // The camera stays open only while the screen is in the foreground.
    cameraView?.open()
  }

  override fun onPause() {
    super.onPause()
    cameraView?.close()
  }

  override fun showLoader() {
    super.showLoader()
    loader?.visible()
  }

  override fun hideLoader() {
    super.hideLoader()
    loader?.gone()
  }

  override fun onDestroy() {
    super.onDestroy()
    cameraView?.destroy()
    // The dialog is dismissed so its window does not outlive the activity.
    progressDialog?.dismiss()
  }
}
