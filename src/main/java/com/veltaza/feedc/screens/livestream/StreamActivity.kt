/*
 * Hosts a capture screen where the user picks among live streaming, camera stories and gallery
 * stories, then publishes the chosen media with a title. The launch mode from the intent decides
 * the root fragment and which selector buttons show, while currentMode tracks the selected button
 * and drives swipes and button listeners. Nothing is built until location, camera and microphone
 * permissions are all granted; only then does initUI set up fragment navigation. Fragment
 * callbacks are turned into recording timers, upload progress animation, and showing or hiding the
 * publish button as a PublishStoryFragment is pushed, popped or replaced.
 */
package com.veltaza.feedc.screens.livestream

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.extensions.alwaysScreenOff
import com.veltaza.feedc.extensions.alwaysScreenOn
import com.veltaza.feedc.extensions.addFilters
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.isLandscape
import com.veltaza.feedc.extensions.isPortrait
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.livestream.camera.CameraStoryFragment
import com.veltaza.feedc.screens.livestream.publish.PublishStoryFragment
import com.veltaza.feedc.screens.livestream.record.StartStreamFragment
import com.veltaza.feedc.utils.ui.EmojiFilter
import com.veltaza.feedc.utils.ui.OnSwipeTouchListener
import com.ncapdevi.fragnav.FragNavController

import kotlinx.android.synthetic.main.activity_stream.*

class StreamActivity: BaseActivity<BasePresenter<*>>(), BaseView, OnModeClickListener, FragNavController.RootFragmentListener, StartStreamFragment.OnStreamListener, CameraStoryFragment.OnCameraStoryListener, PublishStoryFragment.PublishStoryListener, OnSwipeTouchListener.onSwipeListener {

    // Holds the running upload progress animation so that each new progress value can cancel the
    // previous one before starting.
    private var uploadingAnimation: ValueAnimator? = null
    // Launch mode read from the intent in onCreate. It picks the root fragment and the visible
    // selector buttons, and nothing here changes it afterwards.
    private var mode = StreamMode.STREAM
    // Selected mode, set at the start of each on*Clicked method; the swipe handlers branch on it.
    private var currentMode = StreamMode.STREAM
    // Times of the last press and release on start_camera, in milliseconds. Their difference
    // decides between taking a photo, stopping a video, or doing nothing.
    var touchStart: Long = 0
    var touchEnd: Long = 0
    // A press released sooner than this counts as a tap and takes a photo.
    val CLICK_DURATION: Long = 150
    // A press still held after this delay starts a video, and any release after it stops the
    // video.
    val LONG_CLICK_DURATION: Long = 500
    // Carries the delayed video start. It is cleared on release and in onDestroy, so a queued
    // start cannot run after the finger lifts or the screen is gone.
    val longTouhHandler = Handler(Looper.getMainLooper())
    // Upper limit for one recording, 30 seconds.
    private val maxVideoDurationMS: Long = 30000
    // Ticks every 100 ms to fill video_progress. Reaching the limit stops the recording through
    // the same path as a release.
    private val videoDurationTimer: CountDownTimer = object : CountDownTimer(maxVideoDurationMS, 100) {
        override fun onTick(millisUntilFinished: Long) {
            video_progress?.visible()
            video_progress?.max = maxVideoDurationMS.toInt()
            // Progress shows elapsed time: with 12000 ms left, the bar reads 30000 - 12000 = 18000
            // of 30000.
            video_progress?.progress = maxVideoDurationMS.toInt() - millisUntilFinished.toInt()
        }

        override fun onFinish() {
            onCameraUp(null)
        }
    }

    companion object {
        /**
         * MODE is the intent extra key for a StreamMode value.
         */
        const val MODE = "mode"
        const val REQUEST_CODE = 3284
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_stream
    }

    // One root tab; moves inside it use push, pop and replace.
    override fun getNumberOfRootFragments(): Int {
        return 1
    }

    // Besides building the root fragment, this calls the matching on*Clicked with no end action,
    // so the highlight, pager position and button listeners match the launch mode. LIBRARY also
    // starts on a camera fragment, and onLibraryClicked then opens the gallery once its animation
    // ends.
    override fun getRootFragment(index: Int): Fragment {
        when (mode) {
            StreamMode.STREAM -> {
                onStreamClicked(null)
                return StartStreamFragment.newInstance(this)
            }
            StreamMode.CAMERA -> {
                onCameraClicked(null)
                return CameraStoryFragment.newInstance(this)
            }
            StreamMode.LIBRARY -> {
                onLibraryClicked(null)
                return CameraStoryFragment.newInstance(this)
            }
            else -> {
                onCameraClicked(null)
                return CameraStoryFragment.newInstance(this)
            }
        }
    }

    override fun initTextFieldsRemote() {
        stream_title?.hint = K.string.addTitle()
        // The title accepts at most 100 characters and passes through EmojiFilter.
        stream_title?.addFilters(arrayListOf<InputFilter>(EmojiFilter(), InputFilter.LengthFilter(100)))
        publish_text?.text = K.string.publish()
        uploading_text?.text = K.string.storyUploading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alwaysScreenOn()
        // mode must be set before checkPermissions, because initUI and getRootFragment read it. A
        // missing extra falls back to STREAM.
        mode = intent?.getSerializableExtra(MODE) as StreamMode? ?: StreamMode.STREAM
        back?.setOnClickListener {
            onBackPressed()
        }
        checkPermissions()
        // Run here as well as on configuration changes, so the text fields match the starting
        // orientation.
        handleOrientation()
    }

    override fun onDestroy() {
        alwaysScreenOff()
        videoDurationTimer.cancel()
        longTouhHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // All three permissions are required. Each grant callback from the access view calls this
    // again, so the UI is built once the last permission is granted.
    fun checkPermissions() {
        if (PermissionManager.isLocationPermissionEnabled(this) && PermissionManager.isCameraPermissionEnabled(this) && PermissionManager.isMicrophonePermissionEnabled(this)) {
            initUI()
        } else {
            showEnableAccessView()
        }
    }

    private fun initUI() {
        access_container?.gone()
        // Only the launch mode's button stays shown. The other buttons are made invisible rather
        // than gone, which keeps their space in the layout.
        when (mode) {
            StreamMode.STREAM -> {
                start_camera?.invisible()
                start_gallery?.invisible()
            }
            StreamMode.CAMERA -> {
                start_stream?.invisible()
                start_gallery?.invisible()
            }
            StreamMode.LIBRARY -> {
                start_stream?.invisible()
                start_camera?.invisible()
            }
            else -> {}
        }
        // Fragment navigation is created here, so the root fragment is built only once the
        // permissions are granted.
        initFragmentNavigation(R.id.fragmentContainer, this, null)
        navigationController?.initialize(FragNavController.TAB1)
        stream_title?.visible()
        // The location label shows only when LocationManager has a current place with a non-null
        // name.
        val placeName = LocationManager.getCurrentPlace()?.name
        if (placeName != null) {
            location_name?.visible()
            location_name?.setDrawableSize(11f, 14f)
            location_name?.text = placeName
        } else {
            location_name?.invisible()
        }
        // The title is read at click time, and the click only acts when a PublishStoryFragment is
        // on top.
        publish?.setOnClickListener {
            val currentFragment = navigationController?.currentFrag
            if (currentFragment is PublishStoryFragment) {
                currentFragment.publishStory(stream_title?.text?.toString()?:"")
            }
        }
        // Swipes are attached only for camera and library launches, so a stream launch cannot
        // swipe to other modes.
        if (mode != StreamMode.STREAM) {
            gesture_view?.setOnTouchListener(OnSwipeTouchListener(this, this))
        }
    }

    // Steps right through library, camera, stream: LIBRARY goes to CAMERA and CAMERA goes to
    // STREAM, while STREAM stays put. The fragment is replaced only after the pager animation
    // ends. Returns true in every case.
    override fun swipeRight(): Boolean {
        when(currentMode) {
            StreamMode.LIBRARY -> {
                onCameraClicked {
                    replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
                }
            }
            StreamMode.CAMERA -> {
                onStreamClicked {
                    replaceFragment(StartStreamFragment.newInstance(this@StreamActivity))
                }
            }
            else -> {}
        }
        return true
    }

    // The mirror of swipeRight: STREAM goes to CAMERA and CAMERA goes to LIBRARY, while LIBRARY
    // stays put. The library step shows a camera fragment, then onLibraryClicked opens the
    // gallery.
    override fun swipeLeft(): Boolean {
        when(currentMode) {
            StreamMode.STREAM -> {
                onCameraClicked {
                    replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
                }
            }
            StreamMode.CAMERA -> {
                onLibraryClicked {
                    replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
                }
            }
            else -> {}
        }
        return true
    }

    // Vertical swipes are not handled and report false.
    override fun swipeBottom(): Boolean {
        return false
    }

    override fun swipeTop(): Boolean {
        return false
    }

    // Portrait places the text fields above mode_pager; landscape bottom-aligns them to the start
    // of mode_pager. Each branch removes the other's rules so the RelativeLayout rules never
    // combine. Any other orientation leaves the rules as they are.
    private fun handleOrientation() {
        if (resources.isPortrait()) {
            val params = stream_text_fields?.layoutParams as? RelativeLayout.LayoutParams
            params?.removeRule(RelativeLayout.START_OF)
            params?.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params?.addRule(RelativeLayout.ABOVE, R.id.mode_pager)
        } else {
            if (resources.isLandscape()) {
                val params = stream_text_fields?.layoutParams as? RelativeLayout.LayoutParams
                params?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                params?.addRule(RelativeLayout.START_OF, R.id.mode_pager)
                params?.removeRule(RelativeLayout.ABOVE)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleOrientation()
    }

    // Each permission row turns white with ic_ok once granted, and otherwise uses R.color.facebook
    // with no icon. Tapping a row requests that single permission.
    private fun showEnableAccessView() {
        access_container?.visible()
        access_title?.text = K.string.enableAccessToStartLive()
        access_location?.text = K.string.enableLocationAccess()
        access_camera?.text = K.string.enableCameraAccess()
        access_microphone?.text = K.string.enableMicrophoneAccess()
        if (PermissionManager.isLocationPermissionEnabled(this)) {
            access_location?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            access_location?.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_ok), null, null, null)
        } else {
            access_location?.setTextColor(ContextCompat.getColor(this, R.color.facebook))
            access_location?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
        if (PermissionManager.isCameraPermissionEnabled(this)) {
            access_camera?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            access_camera?.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_ok), null, null, null)
        } else {
            access_camera?.setTextColor(ContextCompat.getColor(this, R.color.facebook))
            access_camera?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
        if (PermissionManager.isMicrophonePermissionEnabled(this)) {
            access_microphone?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            access_microphone?.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_ok), null, null, null)
        } else {
            access_microphone?.setTextColor(ContextCompat.getColor(this, R.color.facebook))
            access_microphone?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
        access_location?.setOnClickListener {
            // After a location grant, LocationManager.onStart(null) runs before checkPermissions
            // re-evaluates all three permissions.
            PermissionManager.requestLocationPermission(this@StreamActivity,
                    onPermissionGranted = {
                        LocationManager.onStart(null)
                        checkPermissions()
                    })
        }
        access_camera?.setOnClickListener {
            PermissionManager.requestCameraPermission(this@StreamActivity,
                    onPermissionGranted = {
                        checkPermissions()
                    })
        }
        access_microphone?.setOnClickListener {
            PermissionManager.requestMicrophonePermission(this@StreamActivity,
                    onPermissionGranted = {
                        checkPermissions()
                    })
        }
    }

    // endAction is not used. A null title field is sent as an empty string.
    override fun onStreamStartClicked(endAction: (() -> Unit)?) {
        val currentFragment = navigationController?.currentFrag
        if (currentFragment is StartStreamFragment) {
            currentFragment.startStreaming(stream_title?.text?.toString()?:"")
        }
    }

    // Over 200 ms, grows the camera button to 64 and shrinks the others to 48, then slides
    // mode_pager so the camera button is centered.
    override fun onCameraClicked(endAction: (() -> Unit)?) {
        currentMode = StreamMode.CAMERA
        start_stream?.setBackgroundResource(R.drawable.circle_black_alpha_50)
        start_camera?.setBackgroundResource(R.drawable.circle_primary)
        start_gallery?.setBackgroundResource(R.drawable.circle_black_alpha_50)

        ViewPropertyObjectAnimator.animate(start_stream).width(resources.dp2px(48f)).height(resources.dp2px(48f)).setDuration(200).start()
        ViewPropertyObjectAnimator.animate(start_camera).width(resources.dp2px(64f)).height(resources.dp2px(64f)).setDuration(200).start()
        ViewPropertyObjectAnimator.animate(start_gallery).width(resources.dp2px(48f)).height(resources.dp2px(48f)).setDuration(200).start()

        // x = screenWidth/2 - 64dp/2 - 64dp. With a width of 1080 and dp2px(64f) giving 192, x =
        // 540 - 96 - 192 = 252, against 444 in stream mode. endAction runs after the slide, so any
        // fragment replacement follows the animation.
        mode_pager?.animate()?.x(getScreenWidth()/2f - resources.dp2px(64f)/2f - resources.dp2px(64f))?.withEndAction {
            endAction?.invoke()
        }?.setDuration(200)?.start()
        start_stream?.setOnClickListener {
            onStreamClicked {
                replaceFragment(StartStreamFragment.newInstance(this@StreamActivity))
            }
        }
        // In camera mode, start_camera works through the touch listener below instead of a click
        // listener.
        start_camera?.setOnClickListener(null)
        // A short tap takes a photo, holding longer records a video until release
        start_camera?.setOnTouchListener(View.OnTouchListener { _: View?, event: MotionEvent? ->
            when(event?.action) {
                // If the finger is still down after 500 ms, onCameraDown asks the fragment to
                // start a video.
                MotionEvent.ACTION_DOWN -> {
                    touchStart = System.currentTimeMillis()
                    longTouhHandler.postDelayed({
                        onCameraDown(null)
                    }, LONG_CLICK_DURATION)
                }
                MotionEvent.ACTION_UP -> {
                    // Removing the callbacks first cancels a pending video start. Example: release
                    // at 90 ms takes a photo, at 300 ms does nothing, at 2000 ms stops the video.
                    longTouhHandler.removeCallbacksAndMessages(null)
                    hideVideoTimer()
                    touchEnd = System.currentTimeMillis()
                    if ((touchEnd - touchStart) < CLICK_DURATION) {
                        onCameraStartClicked(null)
                    } else if ((touchEnd - touchStart) > LONG_CLICK_DURATION) {
                        onCameraUp(null)
                    }
                }
            }
            // Returns false, so the event is not consumed here.
            false
        })
        start_gallery?.setOnClickListener {
            onLibraryClicked {
                replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
            }
        }
    }

    // Acts only on a CameraStoryFragment. The fragment reports an actual start through
    // onVideoStarted, which shows the timer.
    override fun onCameraDown(endAction: (() -> Unit)?) {
        val currentFragment = navigationController?.currentFrag
        if (currentFragment is CameraStoryFragment) {
            currentFragment.tryToStartVideo()
        }
    }

    // Shared by a finger release and by the timer's onFinish. It hides the timer before asking the
    // fragment to stop.
    override fun onCameraUp(endAction: (() -> Unit)?) {
        hideVideoTimer()
        val currentFragment = navigationController?.currentFrag
        if (currentFragment is CameraStoryFragment) {
            currentFragment.tryToStopVideo()
        }
    }

    fun hideVideoTimer() {
        // cancel stops the countdown, and the next start counts again from the full 30 seconds.
        videoDurationTimer.cancel()
        video_progress?.gone()
    }

    override fun onLibraryClicked(endAction: (() -> Unit)?) {
        currentMode = StreamMode.LIBRARY
        start_stream?.setBackgroundResource(R.drawable.circle_black_alpha_50)
        start_camera?.setBackgroundResource(R.drawable.circle_black_alpha_50)
        start_gallery?.setBackgroundResource(R.drawable.circle_primary)

        ViewPropertyObjectAnimator.animate(start_stream).width(resources.dp2px(48f)).height(resources.dp2px(48f)).setDuration(200).start()
        ViewPropertyObjectAnimator.animate(start_camera).width(resources.dp2px(48f)).height(resources.dp2px(48f)).setDuration(200).start()
        ViewPropertyObjectAnimator.animate(start_gallery).width(resources.dp2px(64f)).height(resources.dp2px(64f)).setDuration(200).start()

        // x = 540 - 96 - 384 = 60 when dp2px(128f) gives 384 in the same example. After the slide,
        // endAction runs first, then the gallery opens; a result with GalleryActivity.REQUEST_CODE
        // is handled in onActivityResult.
        mode_pager?.animate()?.x(getScreenWidth()/2f - resources.dp2px(64f)/2f - resources.dp2px(128f))?.setDuration(200)?.withEndAction {
            endAction?.invoke()
            NavigationManager.getInstance(this).navigateToGallery(1)
        }?.start()
        start_stream?.setOnClickListener {
            onStreamClicked {
                replaceFragment(StartStreamFragment.newInstance(this@StreamActivity))
            }
        }
        start_camera?.setOnClickListener {
            onCameraClicked {
                replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
            }
        }
        // Clears the camera touch listener so taps reach the click listener, which switches modes.
        start_camera?.setOnTouchListener(null)
    }

    override fun onStreamClicked(endAction: (() -> Unit)?) {
        currentMode = StreamMode.STREAM
        start_stream?.setBackgroundResource(R.drawable.circle_primary)
        start_camera?.setBackgroundResource(R.drawable.circle_black_alpha_50)
        start_gallery?.setBackgroundResource(R.drawable.circle_black_alpha_50)

        ViewPropertyObjectAnimator.animate(start_stream).width(resources.dp2px(64f)).height(resources.dp2px(64f)).setDuration(200).start()
        ViewPropertyObjectAnimator.animate(start_camera).width(resources.dp2px(48f)).height(resources.dp2px(48f)).setDuration(200).start()
        ViewPropertyObjectAnimator.animate(start_gallery).width(resources.dp2px(48f)).height(resources.dp2px(48f)).setDuration(200).start()

        // The pager is centered on the stream button: 540 - 96 = 444 in the same example.
        mode_pager?.animate()?.x(getScreenWidth()/2f - resources.dp2px(64f)/2f)?.setDuration(200)?.withEndAction {
            endAction?.invoke()
        }?.start()
        // In stream mode, tapping the highlighted start_stream starts streaming instead of
        // switching modes.
        start_stream?.setOnClickListener {
            onStreamStartClicked(null)
        }
        start_camera?.setOnClickListener {
            onCameraClicked {
                replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
            }
        }
        start_camera?.setOnTouchListener(null)
        start_gallery?.setOnClickListener {
            onLibraryClicked {
                replaceFragment(CameraStoryFragment.newInstance(this@StreamActivity))
            }
        }
    }

    // Acts only when a CameraStoryFragment is on top.
    override fun onCameraStartClicked(endAction: (() -> Unit)?) {
        val currentFragment = navigationController?.currentFrag
        if (currentFragment is CameraStoryFragment) {
            currentFragment.tryToMakePhoto()
        }
    }

    // While streaming, hides the mode selector, location, title and gesture layer, so no swipe or
    // mode change reaches the fragment.
    override fun onStreamStarted() {
        mode_pager?.invisible()
        location_name?.gone()
        stream_title?.gone()
        gesture_view?.gone()
    }

    override fun onStreamStopped() {
        mode_pager?.visible()
        location_name?.visible()
        stream_title?.visible()
        gesture_view?.visible()
    }

    // Photos and videos both put the URI in imageUri and push a publish fragment with the CAMERA
    // source. The pushFragment override then shows the publish button.
    override fun onPhotoTaken(uri: Uri) {
        val file = GalleryFile()
        file.imageUri = uri
        pushFragment(PublishStoryFragment.newInstance(file, PublishStoryFragment.StorySource.CAMERA, this), 0)
    }

    override fun onVideoTaken(uri: Uri) {
        val file = GalleryFile()
        file.imageUri = uri
        pushFragment(PublishStoryFragment.newInstance(file, PublishStoryFragment.StorySource.CAMERA, this), 0)
    }

    // A camera error stops the countdown and hides the progress bar.
    override fun onCameraError(message: String) {
        hideVideoTimer()
    }

    // The timer starts when the fragment reports that recording has begun, not when the press
    // begins.
    override fun onVideoStarted() {
        showVideoTimer()
    }

    override fun onVideoFinished() {

    }

    private fun showVideoTimer() {
        video_progress?.visible()
        videoDurationTimer.start()
    }

    override fun onStoryPublishStarted() {
        showLoader()
        // Animating to 0 resets the bar from whatever value it showed before.
        onStoryPublishProgress(0)
        uploading_view?.visible()
    }

    // Resets the bar and its text to 0 before showing the error.
    override fun onStoryPublishError(error: String) {
        uploading_view?.gone()
        hideLoader()
        uploadingAnimation?.cancel()
        uploading_progress?.progress = 0
        uploading_progress_text?.text = 0.toString()
        showError(error)
    }

    // Animates from the value now shown to the new one over update_uploading_progress_time; for
    // example, with 20 shown and 45 received, the bar counts 20 to 45. A throwable while building
    // the animation is swallowed, leaving the bar at its old value.
    override fun onStoryPublishProgress(progress: Int) {
        uploadingAnimation?.cancel()
        try {
            uploadingAnimation = ValueAnimator.ofInt(uploading_progress?.progress ?: 0, progress)
            uploadingAnimation?.setDuration(resources.getInteger(R.integer.update_uploading_progress_time).toLong())
            uploadingAnimation?.addUpdateListener({ animator: ValueAnimator ->
                val animatedValue = animator.animatedValue as Int
                uploading_progress?.progress = animatedValue
                uploading_progress_text?.text = animatedValue.toString()
            })
            uploadingAnimation?.start()
        } catch (ignored: Throwable) {
        }
    }

    override fun onStoryPublishFinished(post: PostModel) {
        // finish applies the slide-down transition from the override below.
        finish()
    }

    // The publish button shows only while a publish fragment is pushed; popFragment and
    // replaceFragment hide it.
    override fun pushFragment(fragment: Fragment, enterAnimResId: Int) {
        super.pushFragment(fragment, enterAnimResId)
        if (fragment is PublishStoryFragment) {
            publish?.visible()
        }
    }

    override fun popFragment(exitAnimResId: Int) {
        publish?.gone()
        super.popFragment(exitAnimResId)
    }

    override fun replaceFragment(fragment: Fragment, enterAnimResId: Int, exitAnimResId: Int) {
        publish?.gone()
        super.replaceFragment(fragment, enterAnimResId, exitAnimResId)
    }

    // On a gallery result with RESULT_OK, any publish fragment on top is popped first, so at most
    // one is stacked. Only the first selected file is used, and a missing or empty list leaves the
    // screen unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GalleryActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (navigationController?.currentFrag is PublishStoryFragment) {
                    popFragment(0)
                }
                val files = data?.getParcelableArrayListExtra<GalleryFile>(GalleryActivity.SELECTED_MEDIA)
                if (files?.isNullOrEmpty() == false) {
                    pushFragment(PublishStoryFragment.newInstance(files[0], PublishStoryFragment.StorySource.LIBRARY, this), 0)
                }
            }
        }
    }

    // On the publish screen, this shows an alert whose passed lambda finishes the activity.
    // Otherwise it finishes at once, so back never pops fragments here.
    override fun onBackPressed() {
        if (navigationController?.currentFrag is PublishStoryFragment) {
            DialogsManager.showAlert(this, K.string.areYouSureCloseStoriesAlertTitle(), K.string.areYouSureCloseStoriesAlertSubtitle(), K.string.yes(), K.string.no(), {
                finish()
            })
        } else {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Placed after super.finish, so the transition applies to every exit, including a finished
        // publish and the back button.
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }
}
