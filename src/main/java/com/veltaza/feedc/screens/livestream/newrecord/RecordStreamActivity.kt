/*
 * Hosts RecordStreamFragment as the single root of a FragNavController and keeps the screen on for
 * as long as the activity lives. It loads the fragment only after both camera and microphone
 * permissions are granted. Until then it shows an access panel that marks each permission's state,
 * and each button there requests its permission and reruns the same check. While the fragment
 * reports that it is streaming, back shows an end-live confirmation instead of closing the
 * activity.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.alwaysScreenOff
import com.veltaza.feedc.extensions.alwaysScreenOn
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.ncapdevi.fragnav.FragNavController
import kotlinx.android.synthetic.main.activity_new_stream_record.*

class RecordStreamActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {
    // One root fragment, at index 0, which initUI opens through initialize(0).
    override fun getNumberOfRootFragments(): Int = 1

    override fun getRootFragment(index: Int): Fragment {
        return RecordStreamFragment.newInstance()
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_new_stream_record
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Balanced by alwaysScreenOff in onDestroy.
        this.alwaysScreenOn()
        // Back is only visible on the access panel, because initUI hides it once the content is
        // shown.
        back?.setOnClickListener {
            onBackPressed()
        }

        checkPermissions()
    }

    override fun initTextFieldsRemote() {

    }

    // Also the callback of both permission requests, so granting the second permission switches
    // straight to the stream UI, while a partial grant redraws the panel.
    private fun checkPermissions() {
        if (PermissionManager.isCameraPermissionEnabled(this) &&
                PermissionManager.isMicrophonePermissionEnabled(this)) {
            initUI()
        } else {
            showEnableAccessView()
        }
    }

    private fun showEnableAccessView() {
        enable_access_view?.visible()
        content_frame?.gone()
        back?.visible()

        enable_access_label?.text = K.string.enableAccessToStartLive()

        // Each permission is styled on its own: a granted one shows a done icon and the other
        // background, while a missing one keeps its request icon.
        if (PermissionManager.isCameraPermissionEnabled(this)) {
            enable_camera_label?.text = K.string.cameraEnabled()
            enable_camera_icon?.setImageResource(R.drawable.ic_done)
            enable_camera_button?.setBackgroundResource(R.drawable.round_corners_75_video_gallery_background)
        } else {
            enable_camera_label?.text = K.string.enableCameraAccess()
            enable_camera_icon?.setImageResource(R.drawable.ic_videocam)
            enable_camera_button?.setBackgroundResource(R.drawable.round_corners_75_video_gallery_cell_background)
        }

        if (PermissionManager.isMicrophonePermissionEnabled(this)) {
            enable_microphone_label?.text = K.string.microphoneEnabled()
            enable_microphone_icon?.setImageResource(R.drawable.ic_done)
            enable_microphone_button?.setBackgroundResource(R.drawable.round_corners_75_video_gallery_background)
        } else {
            enable_microphone_label?.text = K.string.enableMicrophoneAccess()
            enable_microphone_icon?.setImageResource(R.drawable.ic_record)
            enable_microphone_button?.setBackgroundResource(R.drawable.round_corners_75_video_gallery_cell_background)
        }

        enable_camera_button?.setOnClickListener {
            PermissionManager.requestCameraPermission(this) { checkPermissions() }
        }

        enable_microphone_button?.setOnClickListener {
            PermissionManager.requestMicrophonePermission(this) { checkPermissions() }
        }
    }

    private fun initUI() {
        enable_access_view?.gone()
        back?.gone()
        content_frame?.visible()
        initFragmentNavigation(R.id.content_frame, this, null)
        // Shows the fragment returned by getRootFragment(0).
        navigationController?.initialize(0)
    }

    override fun onBackPressed() {
        // The safe cast leaves the fragment null if the current fragment is something else, and
        // then back proceeds normally.
        if (navigationController?.currentFrag is RecordStreamFragment) {
            val recordStreamFragment = navigationController?.currentFrag as? RecordStreamFragment
            if (recordStreamFragment != null && recordStreamFragment.isStreaming()) {
                // Passing true shows the message with its buttons, so the user can confirm ending
                // the live stream.
                recordStreamFragment.showStreamMessage(K.string.endLiveConfirmTitle(), true)
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        alwaysScreenOff()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()

        // Called after super.finish() so that the slide-down exit animation replaces the default
        // transition.
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }
}
