/*
 * Shows one feed page per tab, configured from the Bundle that newInstance builds. onViewCreated
 * copies those arguments into a UniversalPagePresenter and attaches the list, adapter and
 * pagination scroll listener. It loads the first page at once only for tab 0; other tabs load the
 * first time they become visible, through needInitFeed. Refreshing resets pagination to page 0,
 * and the scroll listener then calls back to request later pages. Loader state is the
 * SwipeRefreshLayout's spinner, which also stops an unforced refresh from starting while one is
 * already running.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedAdapter
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostingWidgetClickListener
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.view.SpeedyRecyclerView

class UniversalPageFragment : BaseFeedFragment<BaseActivity<*>, UniversalPagePresenter>(), UniversalPageView, FeedlPaginationScrollListener.PaginationListener,
        OnPostingWidgetClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in initFeedList; until then setPaginationParams has no effect.
     */
    private var paginator: FeedlPaginationScrollListener? = null

    /**
     * Read from "tab_index"; tab 0 loads eagerly and, for hashtag feeds, gets the posting widget.
     */
    var tabPosition: Int = 0
    /**
     * Cleared on the first visibility so the feed loads once. Tab 0 has already loaded in
     * onViewCreated, but the unforced refresh here is skipped while its spinner is still on.
     */
    var needInitFeed: Boolean = true

    private var feedAdapter: BaseFeedAdapter? = null

    override fun getLayoutResource(): Int = R.layout.screen_feed_pager_content

    /**
     * Looks the list up on every call, so it returns null whenever the fragment has no view.
     */
    override fun getFeedListView(): RecyclerView? = view?.findViewById<SpeedyRecyclerView>(R.id.feeds)

    override fun onFragmentVisible() {
        if(needInitFeed) {
            needInitFeed = false
            refreshCurrentFeed()
        }
        super.onFragmentVisible()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tabPosition = arguments?.getInt("tab_index", 0) ?: 0

        // The presenter exists only when a context is attached; otherwise every presenter?.
        // assignment below is skipped.
        presenter = context?.let { UniversalPagePresenter(it, this) }
        presenter?.placeName = arguments?.getString("place")
        // Removes every '#', so "#news" is stored as "news"; the title adds one back.
        presenter?.hashtagID = arguments?.getString("hashtag")?.replace("#", "")
        // These casts are non-null, so "feed_type" and "feed_subtype" must both be present in the
        // arguments; newInstance always writes both.
        presenter?.feedType = arguments?.getSerializable("feed_type") as FeedType
        presenter?.subtype = arguments?.getSerializable("feed_subtype") as FeedType
        super.onViewCreated(view, savedInstanceState)
        presenter?.apply {
            if (feedType?.isLocationFeed == true) {
                parentActivity?.let {
                    // Ask for a rating on every third app use, at most once per 14 days
                    val appCount = SharedPreferenceManager.useAppCount
                    val lastTimeShow = SharedPreferenceManager.rateAppLastTimestamp
                    // With useAppCount 9 and a timestamp 15 days old the dialog shows. With a
                    // count of 10, or 9 but shown 13 days ago, nothing happens.
                    if (appCount % 3 == 0) {
                        if ((System.currentTimeMillis() - lastTimeShow) >= 14 * DateUtils.DAY_MILLIS) {
                            DialogsManager.showRateDialog(it)
                            // Stored only after showing, which starts the next 14-day window.
                            SharedPreferenceManager.rateAppLastTimestamp = System.currentTimeMillis()
                        }
                    }
                }

            }
        }
        // The adapter must exist before the first refresh, because refreshCurrentFeed adds its
        // shimmer to it.
        initFeedList()

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.setOnRefreshListener(this)
        if (tabPosition == 0) {
            // Forced, so the first tab loads without waiting for visibility.
            onRefresh()
            presenter?.sendFeedOpenAnalytics()
        }

    }

    override fun onRefresh() {
        refreshCurrentFeed(true)
    }

    fun refreshCurrentFeed(forced: Boolean = false) {
        // An unforced call is skipped while the spinner is on. It is also skipped when the view or
        // refresher is missing, because the comparison with false then fails.
        if(forced || (view?.findViewById<SwipeRefreshLayout>(R.id.refresher)?.isRefreshing == false)) {
            showLoader()
            // Resets the paginator to page 0 with no more pages, so scrolling requests nothing
            // until the presenter reports new params.
            setPaginationParams(false, 0)
            adapter?.addShimmer()
            presenter?.getFeed(0)
        }
    }

    private fun initFeedList() {
        val layoutManager = LinearLayoutManager(context)
        feedListView?.layoutManager = layoutManager

        feedAdapter = context?.let {
            // The fragment serves as all four listener arguments; without a context the adapter
            // stays null.
            FeedAdapter(it, this, this, this, this)
        }
        // The base class's adapter and feedAdapter hold the same instance.
        adapter = feedAdapter
        feedListView?.adapter = adapter

        paginator = FeedlPaginationScrollListener(layoutManager, this)
        feedListView?.addOnScrollListener(paginator!!)
    }

    /**
     * Called by the scroll listener; the footer stays until stopLoadingMoreItems removes it.
     */
    override fun startLoadingMoreItems(nextPageIndex: Int) {
        presenter?.getFeed(nextPageIndex)
        adapter?.addFooter()
    }

    override fun stopLoadingMoreItems() {
        adapter?.removeFooter()
    }

    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
        paginator?.setPageToken(hasMore, pageIndex)
    }

    override fun addFeedCells(cells: List<FeedCell>) {
        super.addFeedCells(cells)
        // Inserted at position 0 after the base class adds the cells, so on the first tab of a
        // hashtag feed the posting widget sits above them.
        if (tabPosition == 0 && presenter?.feedType == FeedType.HASHTAG) {
            adapter?.add(FeedCell().apply {
                type = FeedCellType.POSTING_WIDGET
                marginTopDp = 1f
                marginBottomDp = 1f
            }, 0)
        }
    }

    override fun showLoader() {
        // requireView throws if this runs while the fragment has no view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.isRefreshing = true
    }

    override fun hideLoader() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher)?.isRefreshing = false
    }

    override fun onPostingPresetClicked(preset: PostingType) {
        // Does nothing unless the fragment is attached to a parent activity.
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToNewPost(preset)
        }
    }

    override fun initTextFieldsRemote() {
    }

    companion object {
        fun newInstance(feedType: FeedType, subType: FeedType, place: String?, hashtagID: String?, isPollFeed: Boolean = false, tabIndex: Int = 0) = UniversalPageFragment().apply {
            arguments = Bundle().apply {
                // place and hashtag are written only when non-null, so the presenter reads null
                // for absent ones.
                place?.let {place->
                    putString("place", place)
                }
                hashtagID?.let {hash->
                    putString("hashtag", hash)
                }
                putBoolean("is_poll_feed", isPollFeed)
                putInt("tab_index", tabIndex)
                putSerializable("feed_type", feedType)
                putSerializable("feed_subtype", subType)
            }
        }
    }
}
