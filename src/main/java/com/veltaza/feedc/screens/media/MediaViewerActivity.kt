/*
 * Shows a list of media items full screen in a swipeable pager, starting at an index, with both
 * read from the launching intent. If the intent also carries a start rectangle, the pager is first
 * placed over that rectangle and animated up to full-screen size. Each page change picks a slide
 * direction for the counter by comparing the new index with the previous one, then tells the
 * adapter which item to show. Back and vertical swipes finish the screen with a slide up or down.
 * Pausing or destroying the screen stops video playback in the adapter.
 */
package com.veltaza.feedc.screens.media

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.allowRotation
import com.veltaza.feedc.extensions.screenHeight
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setPortrait
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.utils.ui.OnSwipeTouchListener
import com.veltaza.feedc.utils.view.MutablePagingViewPager
import com.google.android.youtube.player.YouTubeBaseActivity

class MediaViewerActivity : YouTubeBaseActivity(), ViewPager.OnPageChangeListener,
    OnSwipeTouchListener.onSwipeListener {

    /**
     * Start rectangle of the pager, in pixels. -1 means the extra was missing, and all four must
     * be present for the grow animation to run.
     */
    private var startX = -1
    private var startY = -1
    private var startWidth = -1
    private var startHeight = -1

    /**
     * Index of the last selected page. onPageSelected reads it as the previous index before
     * overwriting it.
     */
    private var currentPosition = 0

    /**
     * Stays null when onCreate rejects the list or position. Every use is null-safe, so the
     * lifecycle callbacks then do nothing.
     */
    private var mediaAdapter: MediaViewerAdapter? = null

    /**
     * Built in initAnimations before any page listener is registered, because onPageSelected reads
     * these lateinit sets.
     */
    private lateinit var animationDownIn: AnimationSet
    private lateinit var animationUpIn: AnimationSet
    private lateinit var animationDownOut: AnimationSet
    private lateinit var animationUpOut: AnimationSet
    private var mediaList: List<MediaViewerModel> = listOf()
    /**
     * Runs the delayed first onPageSelected on the main thread. Its pending callbacks are cleared
     * in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read before super.onCreate. A missing list becomes an empty list, which fails
        // the range check below and closes the screen.
        mediaList = intent?.getParcelableArrayListExtra(ATTACHMENT_LIST) ?: listOf()
        currentPosition = intent?.getIntExtra(POSITION, 0) ?: 0

        startX = intent.getIntExtra(X_EXTRA, -1)
        startY = intent.getIntExtra(Y_EXTRA, -1)
        startWidth = intent.getIntExtra(WIDTH_EXTRA, -1)
        startHeight = intent.getIntExtra(HEIGHT_EXTRA, -1)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.screen_media_viewer)

        // Fixed part of the counter: a string followed by the total count, so 5 items gives
        // "<string> 5". The 1-based current number is shown separately by the counter switcher.
        findViewById<TextView>(R.id.counterText)?.text = "${K.string.of()} ${mediaList.size}"

        // Example: with 3 items, position 3 or -1 fails this check and the screen closes through
        // onBackPressed.
        if (mediaList.size > currentPosition && currentPosition >= 0) {
            // Portrait is locked while the pager grows from the thumbnail. Rotation is allowed
            // again when that animation ends, or at once when it is skipped, so the full-screen
            // target size stays valid.
            setPortrait()

            // If any one value is still -1, the pager skips the animation and rotation is allowed
            // at once.
            if (startX != -1 && startY != -1 && startWidth != -1 && startHeight != -1) {
                findViewById<MutablePagingViewPager>(R.id.pager)?.x = startX.toFloat()
                findViewById<MutablePagingViewPager>(R.id.pager)?.y = startY.toFloat()
                findViewById<MutablePagingViewPager>(R.id.pager)?.setWidthPX(startWidth)
                findViewById<MutablePagingViewPager>(R.id.pager)?.setHeightPX(startHeight)

                // Moves the pager from the start rectangle to (0,0) and grows it to screen size
                // over the animation_time resource.
                ViewPropertyObjectAnimator.animate(findViewById<MutablePagingViewPager>(R.id.pager))
                    ?.x(0f)
                    ?.y(0f)
                    ?.width(screenWidth)
                    ?.height(screenHeight)
                    ?.setDuration(resources.getInteger(R.integer.animation_time).toLong())
                    ?.withEndAction {
                        allowRotation()
                    }?.start()
            } else {
                allowRotation()
            }

            findViewById<ImageView>(R.id.back)?.setOnClickListener {
                backDown()
            }

            initAnimations()
            mediaAdapter = MediaViewerAdapter(this, mediaList, findViewById(R.id.pager))

            // The listener is registered before currentItem is set, so an onPageSelected raised by
            // that jump also reaches this activity.
            findViewById<MutablePagingViewPager>(R.id.pager)?.apply {
                setAdapter(mediaAdapter)
                addOnPageChangeListener(this@MediaViewerActivity)
                currentItem = currentPosition
            }
            // Re-runs the selection after 300 ms. currentPosition equals the position here, so the
            // down animations are chosen, the counter shows position + 1 and the adapter shows
            // that item.
            handler.postDelayed({
                onPageSelected(currentPosition)
            }, 300)

            findViewById<ViewPager>(R.id.pager)?.setOnTouchListener(
                OnSwipeTouchListener(this, this)
            )
        } else {
            // Finishes through backDown with the slide-down exit.
            onBackPressed()
        }
    }

    /**
     * Example: going from index 2 to 3 uses the up sets, so the new number rises from below and
     * the old one leaves upward. Going from 3 to 2, or reselecting the same index, uses the down
     * sets.
     */
    override fun onPageSelected(position: Int) {
        if (currentPosition < position) {
            findViewById<TextSwitcher>(R.id.counter)?.inAnimation = animationUpIn
            findViewById<TextSwitcher>(R.id.counter)?.outAnimation = animationUpOut
        } else {
            findViewById<TextSwitcher>(R.id.counter)?.inAnimation = animationDownIn
            findViewById<TextSwitcher>(R.id.counter)?.outAnimation = animationDownOut
        }

        // The counter is 1-based: index 0 shows "1 ".
        findViewById<TextSwitcher>(R.id.counter)?.setText("${position + 1} ")
        // Updated only after the direction check above, which needs the old value.
        currentPosition = position
        mediaAdapter?.showAttachment(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onBackPressed() {
        backDown()
    }

    /**
     * Horizontal swipes are not consumed here and return false.
     */
    override fun swipeLeft(): Boolean = false

    override fun swipeRight(): Boolean = false

    /**
     * A swipe up closes the screen with the slide-up exit and reports the gesture as handled.
     */
    override fun swipeTop(): Boolean {
        backUp()
        return true
    }

    override fun swipeBottom(): Boolean {
        backDown()
        return true
    }

    /**
     * The entering screen stays in place while this one slides out. The transition is set right
     * after finish.
     */
    fun backUp() {
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_up_out)
    }

    fun backDown() {
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

    override fun onResume() {
        super.onResume()
        // Shows the current item again on return, after onPause stopped playback.
        mediaAdapter?.showAttachment(currentPosition)
    }

    override fun onPause() {
        super.onPause()
        // Passes -1, which is not a valid page index.
        mediaAdapter?.stopVideoExcept(-1)
        mediaAdapter?.stopYoutubeVideoExcept(-1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the delayed onPageSelected so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null)
        mediaAdapter?.stopVideoExcept(-1)
        mediaAdapter?.stopYoutubeVideoExcept(-1)

    }

    /**
     * Each set moves the view by one own height, fades it, and scales it between 0.3 and 1. The
     * scale pivot sits at 30% of the width on the bottom edge. AnimationSet(true) makes the three
     * parts share one interpolator, and each set lasts ANIMATION_DURATION.
     */
    private fun initAnimations() {
        animationUpIn = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
                )
            )
            addAnimation(AlphaAnimation(0.0f, 1.0f))
            addAnimation(
                ScaleAnimation(
                    0.3f,
                    1f,
                    0.3f,
                    1f,
                    Animation.RELATIVE_TO_SELF,
                    0.3f,
                    Animation.RELATIVE_TO_SELF,
                    1f
                )
            )
            duration = ANIMATION_DURATION
        }
        // Leaves upward: slides from 0 to -1 height while shrinking and fading out.
        animationUpOut = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f
                )
            )
            addAnimation(AlphaAnimation(1f, 0f))
            addAnimation(
                ScaleAnimation(
                    1f,
                    0.3f,
                    1f,
                    0.3f,
                    Animation.RELATIVE_TO_SELF,
                    0.3f,
                    Animation.RELATIVE_TO_SELF,
                    1f
                )
            )
            duration = ANIMATION_DURATION
        }

        // Enters from above: slides from -1 height to 0 while growing and fading in.
        animationDownIn = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
                )
            )
            addAnimation(AlphaAnimation(0f, 1f))
            addAnimation(
                ScaleAnimation(
                    0.3f,
                    1f,
                    0.3f,
                    1f,
                    Animation.RELATIVE_TO_SELF,
                    0.3f,
                    Animation.RELATIVE_TO_SELF,
                    1f
                )
            )
            duration = ANIMATION_DURATION
        }
        // Leaves downward: slides from 0 to 1 height while shrinking and fading out.
        animationDownOut = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f
                )
            )
            addAnimation(AlphaAnimation(1f, 0f))
            addAnimation(
                ScaleAnimation(
                    1f,
                    0.3f,
                    1f,
                    0.3f,
                    Animation.RELATIVE_TO_SELF,
                    0.3f,
                    Animation.RELATIVE_TO_SELF,
                    1f
                )
            )
            duration = ANIMATION_DURATION
        }
    }

    /**
     * Sets the pager again to screenWidth by screenHeight so that after rotation it fills the new
     * orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        findViewById<MutablePagingViewPager>(R.id.pager)?.setWidthPX(screenWidth)
        findViewById<MutablePagingViewPager>(R.id.pager)?.setHeightPX(screenHeight)
    }

    companion object {

        /**
         * Length of the counter switch. The pager grow animation uses the animation_time resource
         * instead.
         */
        const val ANIMATION_DURATION = 200L

        /**
         * Intent keys for the start rectangle as int pixels. The launching screen supplies them.
         */
        const val X_EXTRA = "x"
        const val Y_EXTRA = "y"
        const val WIDTH_EXTRA = "width"
        const val HEIGHT_EXTRA = "height"

        /**
         * Intent keys for the parcelable list of MediaViewerModel items and the starting index.
         */
        const val ATTACHMENT_LIST = "attachment_list"
        const val POSITION = "position"

    }

}
