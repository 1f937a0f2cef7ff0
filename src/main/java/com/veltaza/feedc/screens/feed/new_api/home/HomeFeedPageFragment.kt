/*
 * Shows one home feed page whose FeedType arrives through the fragment arguments, and drives it
 * through HomeFeedPagePresenter. onViewCreated builds the presenter, the list and its FeedAdapter,
 * and a pagination scroll listener. The first load runs once: either right away, when needInitFeed
 * was already false, or on first visibility through initLoadFeed. refreshCurrentFeed resets paging
 * to page 0 and asks the presenter for that page. After that, the scroll listener requests later
 * pages through startLoadingMoreItems. The swipe refresher's spinning state doubles as the busy
 * flag that stops a non-forced refresh.
 */
package com.veltaza.feedc.screens.feed.new_api.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.models.WeatherWidgetModel
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedAdapter
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.listeners.OnWeatherWidgetClickListener
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersFragment
import com.veltaza.feedc.screens.signup.search.RegisterSearchLocationActivity
import com.veltaza.feedc.utils.view.SpeedyRecyclerView

class HomeFeedPageFragment :
    BaseFeedFragment<BaseActivity<*>, HomeFeedPagePresenter>(),
    HomeFeedPageView,
    SwipeRefreshLayout.OnRefreshListener,
    FeedlPaginationScrollListener.PaginationListener,
    OnWeatherWidgetClickListener
{

    // Assigned in initFeedList, so setPaginationParams does nothing before the list exists.
    private var paginator: FeedlPaginationScrollListener? = null
    // When a caller clears this before the view is created, onViewCreated loads at once and also
    // sends open analytics.
    var needInitFeed = true
    private var feedAdapter: FeedAdapter? = null
    // One-shot hook: notifyInitialFeedLoaded runs it and then clears it, so later loads never call
    // it again.
    var initialFeedCallback: (() -> Unit)? = null

    override fun getFeedListView(): RecyclerView? {
        return requireView().findViewById<SpeedyRecyclerView>(R.id.feeds)
    }

    companion object {

        const val TYPE = "feed_type"

        /**
         * The type is kept in the arguments Bundle, which Android restores when it re-creates the
         * fragment.
         */
        fun newInstance(type: FeedType): HomeFeedPageFragment = HomeFeedPageFragment().also {
            it.arguments = Bundle().also { b -> b.putSerializable(TYPE, type) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no context the presenter stays null, and every presenter?. call below then does
        // nothing.
        presenter = context?.let { HomeFeedPagePresenter(it, this) }
        // Needs the argument that newInstance sets; the non-null cast throws if it is missing.
        presenter?.feedType = arguments?.getSerializable(TYPE) as FeedType
        super.onViewCreated(view, savedInstanceState)
        showLoader()
        initFeedList()
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.setOnRefreshListener(this)
        // Here the load was already requested, so it starts now instead of waiting for
        // initLoadFeed.
        if (!needInitFeed) {
            onRefresh()
            presenter?.sendFeedOpenAnalytics()
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_feed_pager_content
    }

    override fun initTextFieldsRemote() {
    }

    override fun onRefresh() {
        refreshCurrentFeed(true)
    }

    override fun onFragmentVisible() {
        initLoadFeed()
        super.onFragmentVisible()
    }

    // Clearing the flag first makes repeated visibility events start only one load.
    override fun initLoadFeed() {
        if (needInitFeed) {
            needInitFeed = false
            onRefresh()
        }
    }

    override fun notifyInitialFeedLoaded() {
        initialFeedCallback?.invoke()
        initialFeedCallback = null
    }

    override fun showEmptyState() {
        // Only the FOLLOWING feed has an empty screen; for every other type the list stays as it
        // is.
        if (presenter?.feedType !== FeedType.FOLLOWING) return
        getFeedListView()?.gone()
        val emptyTitle = requireView().findViewById<TextView>(R.id.home_feed_empty_title)
        emptyTitle?.text = K.string.emptyFollowingFeedTitle()
        val emptyDescription = requireView().findViewById<TextView>(R.id.home_feed_empty_subtitle)
        emptyDescription?.text = K.string.emptyFollowingFeedSubtitle()
        val emptyActionButton = requireView().findViewById<TextView>(R.id.home_feed_empty_button)
        emptyActionButton?.text = K.string.viewSuggestions()
        val emptyView = requireView().findViewById<LinearLayout>(R.id.home_feed_empty_state)
        emptyView?.visible()
        emptyActionButton?.setOnClickListener {
            parentActivity?.pushFragment(PersonalizeFollowersFragment.newInstance(arrayListOf(), arrayListOf(), null, 0) {
                // This is not forced, so it returns early if the refresher is still spinning at
                // that moment.
                refreshCurrentFeed()
                tryToShowEnableNotifications()
            })
        }
    }

    override fun hideEmptyState() {
        getFeedListView()?.visible()
        requireView().findViewById<LinearLayout>(R.id.home_feed_empty_state)?.gone()
    }

    fun refreshCurrentFeed(force: Boolean = false) {

        // Example: force=false while the spinner runs gives isRefreshing=true, which is not false,
        // so the call returns. A missing refresher gives null, which also returns. onRefresh
        // forces because the swipe has already turned the spinner on.
        if (!force && (requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.isRefreshing != false)) return

        showLoader()

        // hasMore=false at page 0 stops scrolling from requesting page 1 while page 0 is in
        // flight.
        setPaginationParams(false, 0)

        presenter?.let {
            val isTrendingFeed = it.ifNeedStreams(0)
            if (isTrendingFeed) {
                // Trending feeds show cached streams at once, or an empty list when nothing is
                // cached.
                it.setStreams(it.getCachedStreams() ?: emptyList())
            }
        }
        feedAdapter?.addShimmer()
        presenter?.getFeed(0)
    }

    private fun initFeedList() {

        // If the fragment is detached, the context is null and the list gets no adapter below.
        val context = context

        val layoutManager = LinearLayoutManager(context)

        getFeedListView()?.let { it.layoutManager = layoutManager }

        feedAdapter = context?.let { FeedAdapter(
            it,
            this,
            this,
            null,
            this,
            this,
            this,
            this,
            RecyclerView.RecycledViewPool()
        ) }

        feedAdapter?.getPollWidgetCallback = {
            presenter?.getPollWidget()
        }
        feedAdapter?.getHashtagWidgetCallback = {
            presenter?.getTrendingHashtags()
        }

        // Storing it in the base field lets the footer calls in startLoadingMoreItems and
        // stopLoadingMoreItems reach it.
        adapter = feedAdapter

        getFeedListView()?.apply {
            adapter  = this@HomeFeedPageFragment.adapter
        }

        // It uses the same layout-manager instance that was set on the list.
        paginator = FeedlPaginationScrollListener(layoutManager, this)

        // The paginator was assigned on the line above, so it cannot be null here.
        getFeedListView()?.addOnScrollListener(paginator!!)
    }

    override fun startLoadingMoreItems(nextPageIndex: Int) {
        // The footer spinner stays until the paginator calls stopLoadingMoreItems.
        presenter?.getFeed(nextPageIndex)
        adapter?.addFooter()
    }

    override fun stopLoadingMoreItems() {
        adapter?.removeFooter()
    }

    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
        paginator?.setPageToken(hasMore, pageIndex)
    }

    override fun addTrendingPosts(posts: List<PostModel>, type: FeedType, placeName: String, weatherModel: WeatherWidgetModel?) {
        feedAdapter?.addTrendingPosts(posts, type, placeName, weatherModel)
    }

    override fun showLoader() {
        // refreshCurrentFeed reads this flag to skip non-forced refreshes while a load is showing.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.isRefreshing = true
    }

    override fun hideLoader() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.isRefreshing = false
    }

    override fun onWeatherLocationClicked(cell: FeedCell, useMyCurrentLocation: Boolean) {
        parentActivity?.let {
            // Opens the location search; the chosen place comes back through onActivityResult.
            NavigationManager.getInstance(it)
                .navigateToSignupLocationSearch(useMyCurrentLocation)
        }
    }

    override fun navigateToPostView(postID: String?, mode: PostViewOpenMode, post: PostModel?) {
        super.navigateToPostView(postID, mode, post)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A place was picked in the location search
        if (requestCode == RegisterSearchLocationActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // If there is no "place" extra, changeLocation receives null.
            val place: SearchResult? = data?.getParcelableExtra("place")
            presenter?.changeLocation(place?.id)
        }
    }
}
