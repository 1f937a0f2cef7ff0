/*
 * Shows one place's stories as a full-screen ViewPager of photo and video posts under a segmented
 * StoriesProgressView, and hands off to a StoryPlaceListener when the user moves past either end.
 * The presenter holds the place story and the current index; onPageSelected is where that index is
 * synced with the progress bar, media playback, the post overlay and a StoryViewedEvent. The pager
 * swallows touches, so navigation arrives only through StoryGestureDetector callbacks, which step
 * between posts with onNext/onPrev or move between places. The bar starts a segment only once the
 * page's media is ready (photo loaded, video started), and video buffering pauses it. animateNext
 * remembers which way the user left so onCreateAnimation can pick a cube animation direction.
 */
package com.veltaza.feedc.screens.stories

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.RemovePostEvent
import com.veltaza.feedc.eventbus.StoryViewedEvent
import com.veltaza.feedc.extensions.disableRepeatClicks
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.highLightSocialTags
import com.veltaza.feedc.extensions.highlight
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.scale
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.screenHeight
import com.veltaza.feedc.models.PlaceStory
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.utils.BlurBuilder
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.scalableVideoView.ScalableType
import com.veltaza.feedc.utils.scalableVideoView.ScalableVideoView
import com.veltaza.feedc.utils.view.StoriesProgressView
import com.joooonho.SelectableRoundedImageView
import com.labo.kaji.fragmentanimations.CubeAnimation
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PlaceStoriesFragment : BaseFragment<StoriesActivity, PlaceStoriesPresenter>(), PlaceStoriesView, StoryGestureDetector.StoryGestureListener, StoriesProgressView.StoriesListener, ViewPager.OnPageChangeListener {
    /**
     * Held only on this instance and set by newInstance; it is not part of the arguments Bundle.
     */
    private var placeStoryListener: StoryPlaceListener? = null

    companion object {
        const val STORY_PLACE = "story_place"
        const val IS_NEXT = "is_next"

        /**
         * next is stored under IS_NEXT and later becomes animateNext for the enter animation; the
         * default -1 means the fragment appears without one.
         */
        fun newInstance(placeStory: PlaceStory, placeStoryListener: StoryPlaceListener?, next: Int = -1): PlaceStoriesFragment {
            val fragment = PlaceStoriesFragment()
            val args = Bundle().apply {
                putParcelable(STORY_PLACE, placeStory)
                putInt(IS_NEXT, next)
            }
            fragment.arguments = args
            fragment.placeStoryListener = placeStoryListener
            return fragment
        }
    }
    // -1: no animation, 0: moving to the next place, 1: moving to the previous place
    private var animateNext = -1
    override fun getLayoutResource(): Int {
        return R.layout.screen_place_stories
    }

    override fun initTextFieldsRemote() {
        val title = requireView().findViewById<TextView>(R.id.see_post_label)
        title?.text = K.string.seePost()
    }

    /**
     * Registration spans attach to detach, so RemovePostEvent is delivered for the whole attached
     * lifetime, not only while the view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read again on every view creation, so the enter direction always comes from the
        // arguments, even after swipes have changed animateNext.
        animateNext = arguments?.getInt(IS_NEXT,-1) ?: -1
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Entering with -1 gets no animation. Enter and exit use opposite codes for the same
     * direction: with animateNext 1 the entering fragment gets 3 and the leaving one 4. For 0, or
     * an exit with -1, it is the reverse.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if(animateNext == -1 && enter) return null
        val animationTime = resources.getInteger(R.integer.animation_time).toLong()
        return if(enter){
            if(animateNext == 1) CubeAnimation.create(3, enter,animationTime)
            else CubeAnimation.create(4, enter,animationTime)
        } else {
            if(animateNext == 1) CubeAnimation.create(4, enter,animationTime)
            else CubeAnimation.create(3, enter,animationTime)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is created before super.onViewCreated and receives the place story right
        // after it.
        presenter = context?.let { PlaceStoriesPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        presenter?.placeStory = arguments?.getParcelable(STORY_PLACE)
        // Opens on the first post the presenter reports as new, or 0 when there is no presenter.
        val startFrom = presenter?.getFirstNewPostPosition() ?: 0
        presenter?.current = startFrom
        context?.let {
            // The gesture view receives the touches, and StoryGestureDetector turns them into this
            // fragment's StoryGestureListener callbacks.
            requireView().findViewById<View>(R.id.gesture_view)?.setOnTouchListener(StoryGestureDetector(it, this))
        }
        // the pager consumes all touches; navigation is driven by the gesture view
        requireView().findViewById<ViewPager>(R.id.pager)?.setOnTouchListener{ _, _ -> true}
        // Keeps up to four pages on each side of the current one alive, so neighbouring videos are
        // already prepared, and started muted by instantiateItem, when the user steps to them.
        requireView().findViewById<ViewPager>(R.id.pager)?.offscreenPageLimit = 4
        requireView().findViewById<ViewPager>(R.id.pager)?.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                return presenter?.placeStory?.posts?.size?:0
            }

            // Builds one RelativeLayout per post, tagged with its position. onPageSelected,
            // pauseVideoExceptPosition and the touch handlers find pages by this tag and expect
            // the media view as its first child.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val postAttachment =  presenter?.getPostAttachment(position)
                val postAttachmentView: RelativeLayout = RelativeLayout(context)
                postAttachmentView.tag = position
                // A position beyond the child count is appended; otherwise the page is inserted at
                // that index. With 2 children, position 5 is appended and position 1 becomes the
                // second child.
                if (position > container.childCount) {
                    container.addView(postAttachmentView)
                } else {
                    container.addView(postAttachmentView, position);
                }
                // Any link type other than video or photo leaves the page as an empty
                // RelativeLayout.
                when (postAttachment?.linkType) {
                    MediaType.VIDEO.value -> {
                        postAttachmentView.removeAllViews()
                        // The blurred thumbnail fills the page background behind the video; this
                        // is skipped if the fragment has no context when the image arrives.
                        ImageUtils.loadImage(null, postAttachment?.thumbnailUrl){
                            if(context != null) {
                                val bluredBitmap = BlurBuilder.blur(context!!, it)
                                postAttachmentView.background = BitmapDrawable(resources, bluredBitmap)
                            }
                        }
                        val videoView = ScalableVideoView(context!!)
                        videoView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            .apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
                        videoView.setDataSource(videoView.context, Uri.parse(postAttachment?.url))
                        // On a playback error on the visible page, the bar gets the same
                        // setMax(position) call that onPageSelected makes.
                        videoView.setOnErrorListener { _, _, _ ->
                            if(position == presenter?.current) requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setMax(position)
                            return@setOnErrorListener false
                        }
                        videoView.setScalableType(ScalableType.FIT_CENTER)
                        videoView.setVideoViewCallback(object : ScalableVideoView.VideoViewCallback {
                            override fun onStart(mp: MediaPlayer?) {
                                // Progress starts only for the visible page and only when playback
                                // is within its first 500 ms, so a restart from 0 triggers it but
                                // a resume mid-video does not.
                                if (position == presenter?.current && (mp?.currentPosition?:0) < 500) requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.startStories(position)
                            }
                            // Buffering on the visible page freezes the progress bar until
                            // onBufferingEnd resumes it.
                            override fun onBufferingStart(mp: MediaPlayer?) {
                                if (position == presenter?.current) requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.pause()
                            }

                            override fun onBufferingEnd(mp: MediaPlayer?) {
                                if (position == presenter?.current) requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.resume()
                            }

                            override fun onPause(mp:MediaPlayer?) {}

                        })
                        // Once prepared, only the current page plays with sound; every other page
                        // starts from 0 muted, and onPageSelected unmutes it when it becomes
                        // current.
                        videoView.prepareAsync{
                            if (presenter?.current == position){
                                videoView.setVolume(1.0f, 1.0f)
                            }
                            else videoView.setVolume(0.0f, 0.0f)
                            videoView.seekTo(0)
                            videoView.start()
                        }
                        postAttachmentView.addView(videoView)
                    }
                    MediaType.PHOTO.value -> {
                        postAttachmentView.removeAllViews()
                        val imageView = ImageView(context)
                        imageView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            .apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
                        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        // Progress begins only after a non-null bitmap arrives for the visible
                        // page, so a failed load leaves the bar stopped.
                        ImageUtils.loadImage(imageView, postAttachment?.url){
                            if(position == presenter?.current && it != null) requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.startStories(position)
                        }
                        postAttachmentView.addView(imageView)
                    }
                }

                return postAttachmentView
            }


            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
        requireView().findViewById<ViewPager>(R.id.pager)?.addOnPageChangeListener(this)
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setStoriesListener(this)
        // Segment count and durations come from the presenter; with no presenter the bar gets an
        // empty array.
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setStoriesCountWithDurations(presenter?.getAttachmentsDurations()?: longArrayOf())
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setMax(startFrom)
        requireView().findViewById<ViewPager>(R.id.pager)?.setCurrentItem(startFrom,false)
        // Called directly because the pager reports no selection when it is already on startFrom,
        // such as 0 on a fresh adapter. If the page is not instantiated yet, instantiateItem's
        // callbacks start its media and progress instead.
        onPageSelected(startFrom)

        // The bottom fade is set to half the screen height.
        requireView().findViewById<View>(R.id.bottom_fade)?.setHeightPX((screenHeight / 2.0f ).toInt())

        requireView().findViewById<ImageView>(R.id.back)?.setOnClickListener {
            parentActivity?.onBackPressed()
        }
        requireView().findViewById<ImageView>(R.id.location_icon)?.setOnClickListener {
            // The location icon opens a feed for this place's id.
            parentActivity?.pushFragment(UniversalFeedFragment.newInstance(presenter?.placeStory?.place?.id, null))
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Runs on pager selection, from onFragmentVisible and once directly after setup. It updates
     * presenter.current, the bar, playback and the overlay, then posts StoryViewedEvent.
     */
    override fun onPageSelected(position: Int) {
        presenter?.current = position
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setMax(position)

        val postView: ViewGroup? = (requireView().findViewById<ViewPager>(R.id.pager)?.findViewWithTag<View>(position)) as? ViewGroup
        val postAttachmentView: View? = if(postView?.childCount?:0 > 0) postView?.getChildAt(0) else null
        val post = presenter?.getPost(position)
        val postAttachment =  presenter?.getPostAttachment(position)

        // A page already built is restarted: a video unmutes and replays from 0, and an image
        // reloads and starts the bar when the bitmap returns. A page not found by tag is skipped
        // here.
        when (postAttachmentView){
            is ScalableVideoView -> {
                postAttachmentView.setVolume(1.0f, 1.0f)
                postAttachmentView.seekTo(0)
                postAttachmentView.start()
            }
            is ImageView -> {
                ImageUtils.loadImage(postAttachmentView, postAttachment?.url){
                    if(it != null) requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.startStories(position)
                }
            }
        }
        // Every other page's video is paused, including neighbours started muted by
        // instantiateItem.
        pauseVideoExceptPosition(position)
        initPostInfo(post)
        EventBus.getDefault().post(StoryViewedEvent(post))
    }


    /**
     * Pauses the video of each page whose tag differs from position; passing -1 matches no tag, so
     * every video pauses.
     */
    private fun pauseVideoExceptPosition(position: Int){
        requireView().findViewById<ViewPager>(R.id.pager)?.children?.forEach {
            val postView: ViewGroup? = it as? ViewGroup
            val videoView = if(postView?.childCount?:0 > 0) postView?.getChildAt(0) else null
            if (videoView is ScalableVideoView) {
                if (position != postView?.tag) videoView.pause()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Undoes onFragmentHidden by resuming the bar and video and restoring the overlay, then reruns
     * onPageSelected to restart the current post from the beginning.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        onStoryReleased(null)
        onPageSelected(presenter?.current?:0)
    }

    /**
     * Pauses every video, then reuses the touch-hold path to pause the bar and fade out the
     * overlay.
     */
    override fun onFragmentHidden() {
        super.onFragmentHidden()
        pauseVideoExceptPosition(-1)
        onStoryTouched(null)
    }

    /**
     * A press-and-hold pauses the bar and the current video and fades the toolbar, progress bar,
     * vote panel and post info to transparent over 300 ms; onStoryReleased reverses each step.
     */
    override fun onStoryTouched(v: View?) {
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.pause()
        requireView().findViewById<ViewPager>(R.id.pager)?.let {
            val currentPostView: ViewGroup? = it.findViewWithTag<View>(it.currentItem) as? ViewGroup
            val currentVideoView = if(currentPostView?.childCount?:0 > 0) currentPostView?.getChildAt(0) else null
            if (currentVideoView is ScalableVideoView) currentVideoView.pause()
        }

        requireView().findViewById<RelativeLayout>(R.id.toolbar)?.animate()?.alpha(0.0f)?.setDuration(300)?.start()
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.animate()?.alpha(0.0f)?.setDuration(300)?.start()
        requireView().findViewById<LinearLayout>(R.id.vote_panel)?.animate()?.alpha(0.0f)?.setDuration(300)?.start()
        requireView().findViewById<LinearLayout>(R.id.post_info_view)?.animate()?.alpha(0.0f)?.setDuration(300)?.start()
    }

    override fun onStoryReleased(v: View?) {
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.resume()
        requireView().findViewById<ViewPager>(R.id.pager)?.let {
            val currentPostView: ViewGroup? = it.findViewWithTag<View>(it.currentItem) as? ViewGroup
            val currentVideoView = if(currentPostView?.childCount?:0 > 0) currentPostView?.getChildAt(0) else null
            if (currentVideoView is ScalableVideoView) currentVideoView.start()
        }

        requireView().findViewById<RelativeLayout>(R.id.toolbar)?.animate()?.alpha(1.0f)?.setDuration(300)?.start()
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.animate()?.alpha(1.0f)?.setDuration(300)?.start()
        requireView().findViewById<LinearLayout>(R.id.vote_panel)?.animate()?.alpha(1.0f)?.setDuration(300)?.start()
        requireView().findViewById<LinearLayout>(R.id.post_info_view)?.animate()?.alpha(1.0f)?.setDuration(300)?.start()
    }

    override fun onStoryClickedRight(v: View?) {
        onNext()
        parentActivity?.disableRepeatClicks(200)
    }

    override fun onStoryClickedLeft(v: View?) {
        onPrev()
        parentActivity?.disableRepeatClicks(200)
    }

    override fun onStorySwipeDown(v: View?) {
        parentActivity?.finish()
    }

    /**
     * animateNext records the direction for this fragment's exit branch in onCreateAnimation: 0
     * after going forward, 1 after going back.
     */
    override fun onStorySwipeLeft(v: View?) {
        placeStoryListener?.onNextPlace()
        animateNext = 0
    }

    override fun onStorySwipeRight(v: View?) {
        placeStoryListener?.onPreviousPlace()
        animateNext = 1
    }

    /**
     * Called by the progress bar after its last segment, and moves to the next place as a left
     * swipe does.
     */
    override fun onComplete() {
        placeStoryListener?.onNextPlace()
        animateNext = 0
    }

    /**
     * current is decremented before the bounds check, so from post 0 it becomes -1 and the
     * previous place is requested instead of changing pages. Otherwise setCurrentItem changes the
     * page, which leads to onPageSelected for the new post.
     */
    override fun onPrev() {
        presenter?.current = (presenter?.current?:0) - 1
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setMax(presenter?.current?:0)

        if((presenter?.current?:0) < 0){
            placeStoryListener?.onPreviousPlace()
            animateNext = 1
        } else {
            requireView().findViewById<ViewPager>(R.id.pager)?.setCurrentItem((presenter?.current?:0),false)
        }
    }

    /**
     * Mirrors onPrev: with 3 posts and current 2, current becomes 3, which is >= 3, so the next
     * place is requested; otherwise the pager moves to the new index.
     */
    override fun onNext() {
        presenter?.current = (presenter?.current?:0) + 1
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.setMax(presenter?.current?:0)

        if((presenter?.current?:0) >= (presenter?.placeStory?.posts?.size?:0)){
            placeStoryListener?.onNextPlace()
            animateNext = 0
        } else {
            requireView().findViewById<ViewPager>(R.id.pager)?.setCurrentItem((presenter?.current?:0),false)
        }
    }

    /**
     * Binds the overlay to one post. Click listeners are replaced on every call, so they act on
     * the post bound last.
     */
    override fun initPostInfo(post: PostModel?) {
        requireView().findViewById<TextView>(R.id.location_name)?.text = presenter?.placeStory?.place?.name
        val date = DateUtils.getRelativeTime(post?.createDate)
        // The username line is the display name followed by "· relative date", styled with the
        // inactive text colour and font at 0.8 scale.
        requireView().findViewById<TextView>(R.id.username)?.text =  TextUtils.concat(
            post?.user?.displayName,
            " ",
            "\u00b7 $date"
                .highlight(context!!, R.color.textNotActive, R.font.helvetica_neue)
                ?.scale(0.8f))
        ImageUtils.loadAvatar(requireView().findViewById<SelectableRoundedImageView>(R.id.avatar), post?.user?.photoUrl)
        // The title shows only when non-empty, with social tags highlighted when a context is
        // available; otherwise it is hidden.
        if(!TextUtils.isEmpty(post?.title)){
            requireView().findViewById<TextView>(R.id.story_title)?.visible()
            requireView().findViewById<TextView>(R.id.story_title)?.text = context?.let { post?.title?.highLightSocialTags(it) } ?:post?.title
        }
        else requireView().findViewById<TextView>(R.id.story_title)?.gone()
        requireView().findViewById<LinearLayout>(R.id.user_view)?.setOnClickListener {
            parentActivity?.let { NavigationManager.getInstance(it).navigateToUser(post?.user?.userId) }
        }
        requireView().findViewById<TextView>(R.id.see_post_label)?.setOnClickListener {
            parentActivity?.let { NavigationManager.getInstance(it).navigateToPostView(post?.id) }
        }

        initLikes(post)
        requireView().findViewById<FrameLayout>(R.id.like_button)?.setOnClickListener {
            // Like and dislike clicks go to the presenter without passing the post.
            presenter?.handleLike()
        }
        requireView().findViewById<FrameLayout>(R.id.dislike_button)?.setOnClickListener {
            presenter?.handleDislike()
        }
    }

    /**
     * Only the like button's background reflects the vote: filled when the post is upvoted,
     * outlined otherwise. The dislike count is shown, but its background is left untouched.
     */
    override fun initLikes(post: PostModel?) {
        requireView().findViewById<TextView>(R.id.like_count)?.text = post?.upvoteCount?.bigNumberFormat()
        requireView().findViewById<TextView>(R.id.dislike_count)?.text = post?.downvoteCount?.bigNumberFormat()
        if (post?.isUpvoted == true) {
            requireView().findViewById<LinearLayout>(R.id.like)?.setBackgroundResource(R.drawable.round_corners_10_primary)
        } else {
            requireView().findViewById<LinearLayout>(R.id.like)?.setBackgroundResource(R.drawable.round_corners_10_transparent_with_white_border)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<StoriesProgressView>(R.id.story_progress)?.destroy()
    }
    /**
     * Finishes the whole stories activity when checkNeedUpdateData() returns true; the event's
     * content is not read.
     */
    @Subscribe
    fun onRemovePostEvent(event: RemovePostEvent) {
        if(checkNeedUpdateData()){
            parentActivity?.finish()
        }
    }
}
