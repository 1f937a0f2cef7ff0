/*
 * Shows one tab of search results and drives it through a SearchPagePresenter, which calls back
 * through the SearchPageView methods to fill the list, set paging and switch between the loader,
 * empty and list states. onViewCreated builds the presenter with the tab read from arguments, then
 * initList wires SearchResultAdapter and PaginationScrollListener to the same layout manager.
 * tryToSearch decides whether to show prefilled models, request a first page or show the empty
 * state. Click handlers cache the tapped model, record it as a recent search and navigate. Follow
 * state lives in the adapter and is updated both locally and from event bus events.
 */
package com.veltaza.feedc.screens.search.pages

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.SearchModel
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.search.OnSearchResultClickListener
import com.veltaza.feedc.utils.view.SpeedyRecyclerView
import org.greenrobot.eventbus.Subscribe

class SearchPageFragment : BaseFeedFragment<BaseActivity<*>, SearchPagePresenter>(), SearchPageView,
    OnSearchResultClickListener, PaginationScrollListener.PaginationListener {

    /**
     * Index of the last page loaded, so the next request asks for this value plus one.
     */
    private var postsPageIndex = 0

    /**
     * Set only by newInstance; onViewAllClicked forwards the tab index to it.
     */
    private var selectTabCallback: ((tab: Int) -> Unit)? = null
    private var paginationScroller: PaginationScrollListener? = null
    private var resultListAdapter: SearchResultAdapter? = null

    override fun getLayoutResource(): Int {
        return R.layout.screen_search_page
    }

    override fun getFeedListView(): RecyclerView? {
        return requireView().findViewById<SpeedyRecyclerView>(R.id.result_list)
    }

    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView>(R.id.loading_text)?.text = K.string.loading()
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
        // Clears presenter state and removes the loader and footer, so the page returns to a plain
        // list.
        presenter?.onClear()
        hideLoader()
        stopLoadingMoreItems()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { SearchPagePresenter(it, this) }
        // Falls back to SEARCH_PAGE_TOP when there are no arguments or no tab entry.
        presenter?.currentTab = arguments?.getInt(TAB_EXTRA) ?: SEARCH_PAGE_TOP
        super.onViewCreated(view, savedInstanceState)
        hideEmptyResults()
        hideLoader()
        initList()
    }

    private fun initList() {
        val context = context
        val layoutManager = LinearLayoutManager(context)
        // The pagination scroller below reads positions from this same layout manager instance.
        feedListView?.layoutManager = layoutManager
        resultListAdapter = context?.let { SearchResultAdapter(it, this, this, this) }
        feedListView?.adapter = resultListAdapter
        paginationScroller = PaginationScrollListener(layoutManager, this)
        // Non-null here because it was assigned on the line above.
        feedListView?.addOnScrollListener(paginationScroller!!)
        feedListView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls of more than 50 pixels in one callback hide the keyboard;
                // small or upward scrolls leave it open.
                if (dy > 50) {
                    parentActivity?.hideSoftKeyboard()
                }
            }
        })
    }

    override fun setPaginationParams(pageToken: String?, hasMore: Int, pageIndex: Int) {
        // Only a flag of exactly 1 counts as more pages; 0 or any other value stops paging.
        paginationScroller?.setPageToken(pageToken, hasMore == 1)
        postsPageIndex = pageIndex
    }

    /**
     * Only the Int overload above updates paging state in this fragment; this one leaves it
     * unchanged.
     */
    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {}

    override fun onEndReached() {

    }

    override fun startLoadingMoreItems(pageToken: String?) {
        // The footer stays until stopLoadingMoreItems removes it. The request reuses the last
        // search text, or an empty string when there is none, and asks for the next page: after
        // page 2 it asks for 3.
        resultListAdapter?.addFooter()
        presenter?.search(presenter?.lastSearchText ?: "", pageToken, postsPageIndex + 1)
    }

    override fun stopLoadingMoreItems() {
        resultListAdapter?.removeFooter()
    }

    override fun clearResults() {
        resultListAdapter?.clear()
    }

    override fun addResults(results: List<SearchModel>) {
        resultListAdapter?.addAll(results)
    }

    override fun getPrefillModelsForPage(page: Int): List<SearchModel> {
        return resultListAdapter?.getModelsForPage(page) ?: emptyList()
    }

    /**
     * Returns the token and hasMore flag the presenter stored for that page, or (null, 0) when the
     * page was never recorded.
     */
    override fun getPrefillPaginationParams(page: Int): Pair<String?, Int> = Pair(
        if (presenter?.pageTokensMap?.containsKey(page) == true)
            presenter?.pageTokensMap?.get(page) else null,
        if (presenter?.hasMoreMap?.containsKey(page) == true)
            presenter?.hasMoreMap?.get(page) ?: 0 else 0
    )

    override fun onSearchPlaceClicked(place: SearchResult?) {
        presenter?.cacheSearchModel(place)
        presenter?.addToRecent(place?.id, "place")
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(place?.id), R.anim.slide_to_left_in)
    }

    override fun onSearchUserClicked(user: SearchResult?) {
        presenter?.cacheSearchModel(user)
        presenter?.addToRecent(user?.id, "user")
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToUser(user?.id?.toLongOrNull())
        }
    }

    override fun navigateToPostView(postID: String?, mode: PostViewOpenMode, post: PostModel?) {
        // Opening a post from results stores the current search text as a "text" recent entry.
        presenter?.addToRecent(presenter?.lastSearchText, "text")
        super.navigateToPostView(postID, mode, post)
    }

    override fun navigateToVideoGallery(postID: String?, media: PostLink?) {
        // The post is looked up in the adapter by id, so it is null when that post is not in the
        // list.
        parentActivity?.let {
            NavigationManager.getInstance(it)
                .navigateToVideoGallery(resultListAdapter?.getPostById(postID), media)
        }
    }

    override fun onSearchHashTagClicked(hashtag: Hashtag?) {
        presenter?.cacheSearchModel(hashtag)
        presenter?.addToRecent(hashtag?.name, "hashtag")
        if (hashtag?.name != null) parentActivity?.pushFragment(
            UniversalFeedFragment.newInstance(null, hashtag.name), R.anim.slide_to_left_in)
    }

    override fun onViewAllClicked(tabIndex: Int) {
        selectTabCallback?.invoke(tabIndex)
    }

    override fun onUserFollowClicked(userModel: SearchResult?) {
        // Flips the model's follow flag before the presenter gets any reply. Ids are parsed as a
        // double, then a long, so "12.0" becomes 12 and unparsable text becomes null.
        if (userModel?.isFollowing == 1) {
            presenter?.unfollowUser(userModel.id?.toDoubleOrNull()?.toLong())
            userModel.isFollowing = 0
        } else {
            presenter?.followUser(userModel?.id?.toDoubleOrNull()?.toLong())
            userModel?.isFollowing = 1
            // Analytics
            NewAnalyticsManager.sendFollowedUser(
                NewAnalyticsManager.FollowedFrom.SEARCH, userModel?.id?.toDoubleOrNull()?.toLong(),
                userModel?.title, false,
                userModel?.isPopular != null && userModel.isPopular == 1,
                userModel?.isVerified != null && userModel.isVerified == 1)
        }
        resultListAdapter?.updateUserFollowState(userModel?.id?.toDoubleOrNull()?.toLong(), userModel?.isFollowing ?: 0)
    }

    @Subscribe
    override fun onFollowUserEvent(event: FollowUserEvent) {
        super.onFollowUserEvent(event)
        // Applies follow changes posted on the event bus, converting the boolean to the adapter's
        // 1/0 flag.
        resultListAdapter?.updateUserFollowState(event.userID, if (event.isFollowing) 1 else 0)
    }

    override fun tryToSearch(searchText: String, prefillModels: List<SearchModel>, paginationsParams: Pair<String?, Int>?) {
        val searchKeyword = searchText.trim()
        // Prefilled models replace the list, and lastSearchText is reset so the check below treats
        // the keyword as new.
        if (prefillModels.isNotEmpty()) {
            clearResults()
            presenter?.lastSearchText = ""
            hideEmptyResults()
            resultListAdapter?.searchText = searchKeyword
            addResults(prefillModels)
        }
        // The else below belongs to the token check, not to the keyword check. An empty keyword,
        // or one equal to lastSearchText, does nothing. Example: prefill of 10 models with params
        // ("t", 1) shows the 10 models and continues the search from "t" at page index 0.
        if (searchKeyword.isNotEmpty() && presenter?.lastSearchText != searchKeyword) if (paginationsParams?.first != null) {
            if (paginationsParams.second == 1) {
                if (prefillModels.isEmpty()) {
                    hideEmptyResults()
                    showLoader()
                }
                presenter?.search(searchKeyword, paginationsParams.first, 0)
            } else {
                // With a token but no more pages, the keyword is only marked as searched. The
                // empty state shows only when nothing was prefilled.
                presenter?.lastSearchText = searchKeyword
                if (prefillModels.isEmpty()) {
                    showEmptyResults(searchKeyword)
                }
            }
        } else {
            // Without a token, a fresh search starts from the first page behind the loader.
            hideEmptyResults()
            showLoader()
            presenter?.search(searchKeyword, null, 0)
        }
    }

    override fun highlightSearchTextInResults(value: String) {
        resultListAdapter?.searchText = value
    }

    override fun showLoader() {
        // The loader and the list are shown one at a time; hideLoader reverses this.
        feedListView?.gone()
        requireView().findViewById<LinearLayout>(R.id.loading_layout)?.visible()
    }

    override fun hideLoader() {
        requireView().findViewById<LinearLayout>(R.id.loading_layout)?.gone()
        feedListView?.visible()
    }

    override fun showEmptyResults(searchText: String) {
        // The loader is hidden first so that only the empty layout remains visible.
        hideLoader()
        feedListView?.gone()
        requireView().findViewById<LinearLayout>(R.id.empty_search_layout)?.visible()
        requireView().findViewById<TextView>(R.id.empty_text)?.text = K.string.noResultsFor(searchText)
    }

    override fun hideEmptyResults() {
        requireView().findViewById<LinearLayout>(R.id.empty_search_layout)?.gone()
        feedListView?.visible()
    }

    companion object {

        const val TAB_EXTRA = "tab"

        /**
         * Tab indices passed to newInstance as page and stored under TAB_EXTRA.
         */
        const val SEARCH_PAGE_TOP = 0

        const val SEARCH_PAGE_LOCATIONS = 1

        const val SEARCH_PAGE_PEOPLE = 2

        const val SEARCH_PAGE_TAGS = 3

        const val SEARCH_PAGE_ARTICLES = 4

        fun newInstance(
            page: Int,
            selectTabCallback: ((tab: Int) -> Unit)?
        ): SearchPageFragment {
            val fragment = SearchPageFragment()
            // The callback is kept in a field because a Bundle holds only the tab index.
            fragment.selectTabCallback = selectTabCallback
            val args = Bundle()
            args.putInt(TAB_EXTRA, page)
            fragment.arguments = args
            return fragment
        }
    }
}
