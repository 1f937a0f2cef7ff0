/*
 * Shows a vertically scrolling video feed with pull-to-refresh, a search box and page-by-page
 * loading, and passes work to VideoGalleryPresenter, which reports back through the
 * VideoGalleryView methods. In onViewCreated the presenter and mode are set, the list is built in
 * initList, and any post passed in is shown first. In SEARCH mode the scroll paginator exists at
 * once and page 0 is requested. Other modes create the paginator only when the adapter fires its
 * similar-videos callback, or after a 3 s fallback. Tapping a video opens the player at the
 * current position, and playback resumes from the position the player returns.
 */
package com.veltaza.feedc.screens.feed.new_api.videos

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.adapters.VideoGalleryAdapter
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.media.VideoPlayerActivity
import com.veltaza.feedc.utils.FileUtils
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.android.synthetic.main.screen_video_gallery.*
import kotlinx.android.synthetic.main.screen_video_gallery.view.*
import kotlin.collections.getOrNull

class VideoGalleryFragment : BaseFeedFragment<VideoGalleryActivity, VideoGalleryPresenter>(),
    VideoGalleryView, SwipeRefreshLayout.OnRefreshListener, FeedlPaginationScrollListener.PaginationListener, LifecycleObserver {

    companion object {
        const val MODE_EXTRA = "mode"
        const val POST_EXTRA = "post"
        /**
         * The post and the mode are stored in the arguments and read back in onViewCreated. A
         * missing or mistyped mode falls back to VIDEOS there as well.
         */
        fun newInstance(post: PostModel?, mode: VideoGalleryMode = VideoGalleryMode.VIDEOS): VideoGalleryFragment {
            val fragment = VideoGalleryFragment()
            val args = Bundle()
            args.putParcelable(POST_EXTRA, post)
            args.putSerializable(MODE_EXTRA, mode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null until it is created in initList (SEARCH) or later. Until then, calls such as
     * setPaginationParams and the search watcher's setPageToken do nothing because of the safe
     * calls.
     */
    var paginator: FeedlPaginationScrollListener? = null
    /**
     * Refers to the same object as the inherited adapter field. It is kept under its concrete type
     * so the gallery-specific methods can be called on it.
     */
    var feedAdapter: VideoGalleryAdapter? = null
    override fun getLayoutResource(): Int = R.layout.screen_video_gallery
    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.videos()
        back?.setImageColor(Color.WHITE)
        search?.hint = K.string.searchWithDots()
    }

    /**
     * Holds the 3 s fallback in non-search modes. The similar-videos callback and onDestroyView
     * both cancel it and set it to null.
     */
    private var getSimilarVideosHandler: Handler? = null
    /**
     * In this code it is only cleared, in moveToBackground and never posted to.
     */
    private val stopVideoInBackgroundHandler = Handler(Looper.getMainLooper())

    override fun getFeedListView(): RecyclerView? = view?.video_gallery

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // Syncs the shared adapter's audio with the adapter's own mute flag, and treats a missing
        // adapter as unmuted.
        adapter?.changeAudioState(feedAdapter?.isMuted() ?: false)
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
    }

    /**
     * The observer is registered on ProcessLifecycleOwner, so this runs when the whole app goes to
     * the background, not when this fragment pauses.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun moveToBackground() {
        stopVideoInBackgroundHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        // Matches the addObserver in onViewCreated, so the process lifecycle stops calling a
        // fragment whose view is gone.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // Cancels a pending fallback so it cannot touch the list after the view is destroyed.
        getSimilarVideosHandler?.removeCallbacksAndMessages(null)
        getSimilarVideosHandler = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter and its mode must exist before initList runs, because initList reads the
        // mode to set the adapter mode and choose how pagination starts.
        presenter = context?.let { VideoGalleryPresenter(it, this) }
        presenter?.setMode(arguments?.getSerializable(MODE_EXTRA) as? VideoGalleryMode ?: VideoGalleryMode.VIDEOS)
        val post = arguments?.getParcelable<PostModel>(POST_EXTRA)
        super.onViewCreated(view, savedInstanceState)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initList()
        // The passed post is appended to the presenter's initial list, and the whole list is
        // shown. The same list is shown again when the search text is cleared.
        post?.let {
            (presenter?.getInitPosts())?.add(it)
            presenter?.addPosts(presenter?.getInitPosts() ?: arrayListOf(), true)
        }
        // Both branches enable the refresher and hide the search bar. Only SEARCH requests page 0
        // straight away through onRefresh.
        if (presenter?.getMode() == VideoGalleryMode.SEARCH) {
            refresher?.isEnabled = true
            onRefresh()
            search_bar?.gone()
            refresher?.setOnRefreshListener(this)
        } else {
            refresher?.isEnabled = true
            search_bar?.gone()
            refresher?.setOnRefreshListener(this)
            // A Handler built without a looper uses the current thread's looper, which is the main
            // thread here, so this fallback and the adapter callback never run at the same time.
            getSimilarVideosHandler = Handler()
            getSimilarVideosHandler?.postDelayed({
                // Removing the callback means a late adapter call cannot create a second paginator
                // and load page 0 again.
                feedAdapter?.setGetSimilarVideoSCallback(null)
                // The paginator the callback would have made, so later pages still load.
                paginator = FeedlPaginationScrollListener(feedListView?.layoutManager, this)
                feedListView?.addOnScrollListener(paginator!!)
                startLoadingMoreItems(0)
            }, 3_000)
        }

        back?.setOnClickListener {
            parentActivity?.onBackPressed()
        }

        toolbar?.setOnClickListener {
            scrollUp()
        }

        // Used to debounce typing. Every change cancels the pending task, so the empty state is
        // hidden only 400 ms after the last keystroke.
        val searchHandler = Handler()
        search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable : Editable?) {
                feedListView?.scrollToPosition(0)
                feedAdapter?.stopVideo()
                feedAdapter?.clear()
                searchHandler.removeCallbacksAndMessages(null)
                // Tapping the cross sets the text to empty. That fires this watcher again and runs
                // the else branch, which restores the initial posts.
                if (editable != null && editable.length > 0) {
                    search_icon?.setImageResource(R.drawable.ic_cross)
                    search_icon?.setOnClickListener {
                        search?.setText("")
                    }
                    searchHandler.postDelayed({
                        hideEmptyState()
                    }, 400)
                } else {
                    // The token set below, after the posts are restored, is the one that stays.
                    paginator?.setPageToken(true, 0)
                    search_icon?.setImageResource(R.drawable.ic_search)
                    val posts = presenter?.getInitPosts()
                            ?: arrayListOf()
                    presenter?.addPosts(posts, true)

                    // Picks the next page from the number of restored posts. One seeded post gives
                    // (true, 0), and two or more give (true, 1).
                    if (posts.size > 1)
                        paginator?.setPageToken(true, 1)
                    else paginator?.setPageToken(true, 0)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Sent once for each view creation.
        presenter?.sendFeedOpenAnalytics()
    }

    private fun initList() {
        val manager = LinearLayoutManager(context)
        feedListView?.layoutManager = manager
        feedAdapter = context?.let { VideoGalleryAdapter(it, this, this) }
        // The base class's adapter and feedAdapter are the same instance, so list operations
        // through either one affect the same list.
        adapter = feedAdapter
        feedAdapter?.setMode(presenter?.getMode() ?: VideoGalleryMode.VIDEOS)
        feedListView?.adapter = adapter
        if (presenter?.getMode() == VideoGalleryMode.SEARCH) {
            paginator = FeedlPaginationScrollListener(manager, this)
            feedListView?.addOnScrollListener(paginator!!)
        } else {
            // In non-search modes the paginator is created when this callback fires, or by the
            // 3 s fallback in onViewCreated. Its page token starts as (false, 0), and page 0 is
            // loaded once.
            feedAdapter?.setGetSimilarVideoSCallback {
                getSimilarVideosHandler?.removeCallbacksAndMessages(null)
                getSimilarVideosHandler = null
                paginator = FeedlPaginationScrollListener(manager, this)
                paginator?.setPageToken(false, 0)
                feedListView?.addOnScrollListener(paginator!!)
                startLoadingMoreItems(0)
            }
        }
    }

    /**
     * The footer added here stays until stopLoadingMoreItems removes it.
     */
    override fun startLoadingMoreItems(nextPageIndex: Int) {
        presenter?.getVideoFeed(nextPageIndex)
        adapter?.addFooter()
    }

    override fun stopLoadingMoreItems() {
        adapter?.removeFooter()
    }

    /**
     * Clears the list and asks for page 0. The paginator's token changes only through
     * setPaginationParams or the search watcher.
     */
    override fun onRefresh() {
        adapter?.clear()
        presenter?.getVideoFeed(0)
    }

    override fun addEmptyView() {
        feedAdapter?.addEmptyView()
    }

    override fun setEmptyMessage(text: String) {
        empty_text?.text = text
    }

    /**
     * The empty layout appears only in SEARCH mode, but hideEmptyState hides it in every mode.
     */
    override fun showEmptyState() {
        if (presenter?.getMode() == VideoGalleryMode.SEARCH) {
            empty_search_layout?.visible()
        }
    }

    override fun hideEmptyState() {
        empty_search_layout?.gone()
    }

    /**
     * The swipe spinner follows the same loader state as the base class.
     */
    override fun showLoader() {
        refresher?.isRefreshing = true
        super.showLoader()
    }

    override fun hideLoader() {
        refresher?.isRefreshing = false
        super.hideLoader()
    }

    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
        paginator?.setPageToken(hasMore, pageIndex)
    }

    override fun onFeedMediaAttachmentClicked(mediaList: List<PostLink>, position: Int, postID: String?, itemView: View?) {
        // Reads the position in milliseconds from the tapped item's player, or 0 if there is none,
        // and narrows it to Int for the navigation call.
        val playbackPosition = (itemView?.findViewById<PlayerView>(R.id.video_player)?.player?.currentPosition ?: 0L).toInt()
        (mediaList.getOrNull(position)
                ?: return).run {
            // A position outside the list or a null url returns without navigating.
            url?.let { url ->
                parentActivity?.let {
                    // Only an extension equal to ".mp4" sends false. Any other extension,
                    // including none, sends true.
                    val isGlide = FileUtils.getFileExtensionFromUrl(url) != ".mp4"
                    NavigationManager.getInstance(it).navigateToVideoPlayer(
                            url,
                            isGlide,
                            playbackPosition,
                            itemView )
                    // Called after navigation starts. In this class it only runs the base handler.
                    onFragmentHidden()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The player's result gives the url and position as extras. A missing position becomes 0
        // and a missing url becomes an empty string before the current video is stopped and
        // playback is tried at that position.
        if (requestCode == VideoPlayerActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val videoUrl = data?.getStringExtra("video_url")
                val videoPosition = (data?.getLongExtra("position", 0L) ?: 0L).toInt()
                adapter?.stopVideo()
                adapter?.tryToPlayVideo(Pair(videoUrl ?: "", videoPosition), true)
            }
        }
    }

}
