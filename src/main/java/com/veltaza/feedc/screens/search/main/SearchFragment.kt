/*
 * Runs the search screen: it slides the search field into place, lists recent searches that the
 * presenter pages in, and sends typed queries, debounced by 300 ms, to the pager adapter for the
 * current tab. The presenter is the one store of state the screen shares, holding the current tab
 * that both the pager and the query path read. Recent-search paging goes from the scroll listener
 * to startLoadingMoreItems and the presenter, and comes back through addResults and
 * setPaginationParams. Picking a result opens a user, a place feed or a hashtag feed, or puts its
 * title into the search box. Back plays the entry animation in reverse before the fragment is
 * popped.
 */
package com.veltaza.feedc.screens.search.main

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.search.OnRecentSearchClickListener
import com.veltaza.feedc.screens.search.pages.SearchPagerAdapter
import kotlinx.android.synthetic.main.screen_search.*

class SearchFragment : BaseFragment<MainActivity, SearchPresenter>(), SearchView, OnRecentSearchClickListener,
    ViewPager.OnPageChangeListener, PaginationScrollListener.PaginationListener {

    private var recentSearchAdapter: RecentSearchAdapter? = null
    private var recentSearchPaginator: PaginationScrollListener? = null
    // Set in initLists to the same instance as the base class's pagerAdapter, and stays null until
    // then.
    var searchPagerAdapter: SearchPagerAdapter? = null

    companion object {
        fun newInstance(): BaseFragment<*, *> {
            val fragment = SearchFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_search
    }

    override fun initTextFieldsRemote() {
        search?.hint = K.string.search()
        recent_search_title?.text = K.string.recentSearches()
        clear_recent_search?.text = K.string.clearAll()
        empty_recent_search_text?.text = K.string.emptyRecentSearchMessage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Built before super.onViewCreated and left null when there is no context, in which case
        // every presenter call below is skipped by its safe call.
        presenter = context?.let { SearchPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        val searchParent = search?.parent as? View
        // The field starts at screen width minus 48dp at x = 24dp and shrinks by another 32dp
        // while moving to x = 56dp; on a 360dp screen it goes from 312dp wide at 24dp to 280dp
        // wide at 56dp, so its right edge stays at 336dp.
        val searchSmallWidth = getScreenWidth() - resources.dp2px(48f)
        val searchWidthDifference = searchSmallWidth - resources.dp2px(32f)
        val searchXDifference = resources.dp2px(56f).toFloat()
        searchParent?.setWidthPX(searchSmallWidth)
        searchParent?.x = resources.dp2px(24f).toFloat()

        // Expand the search field into place while pushing the content down
        searchParent?.let {
            ViewPropertyObjectAnimator.animate(searchParent)
                .width(searchWidthDifference)
                .x(searchXDifference)
                .setDuration(150)
                .withStartAction {
                    // Runs alongside the field animation, pushing the whole view's content down by
                    // 16dp over the same 150 ms.
                    ViewPropertyObjectAnimator.animate(view)
                        .setDuration(150)
                        .topPadding(resources.dp2px(16f))
                        .start()
                }
                .withEndAction {
                    // The animation can end after the fragment has been hidden or paused, so the
                    // keyboard opens only if it is still on screen.
                    if (isVisible && isResumed) {
                        parentActivity?.showSoftKeyboard(search)
                    }
                }
                .start()
        }

        showRecentSearch()
        back?.setOnClickListener {
            back()
        }
        val handler = Handler()
        search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Cancels any search still waiting, so a query runs only 300 ms after the last
                // change; typing "ab" quickly drops the pending search for "a".
                handler.removeCallbacksAndMessages(null)
                if (editable?.isNotEmpty() == true) {
                    search_icon?.setImageResource(R.drawable.ic_cross)
                    search_icon?.setOnClickListener {
                        // Clearing the text fires this watcher again, which then takes the empty
                        // branch below.
                        search?.setText("")
                    }
                    handler.postDelayed({
                        hideEmptyRecentSearch()
                        hideRecentSearch()
                        // Searches in whichever tab the presenter holds as current when the delay
                        // expires.
                        searchPagerAdapter?.search(presenter?.currentTab ?: 0, editable.toString())
                    }, 300)
                } else {
                    // The -1 positions and empty query reset the pages' visibility, and their
                    // paging state is cleared.
                    searchPagerAdapter?.updateFragmentVisibility(-1, -1, "")
                    searchPagerAdapter?.clearPaginationsParams()
                    search_icon?.setImageResource(R.drawable.ic_search)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        clear_recent_search?.setOnClickListener {
            // The history is cleared only after the user confirms, both through the presenter and
            // in the local list.
            DialogsManager.showAlert(parentActivity, K.string.clearSearchHistoryTitle(), K.string.clearSearchHistorySubtitle(), K.string.yes() , K.string.no() , {
                presenter?.removeAllRecents()
                clearAllRecentSearch()
            })
        }
        initLists()
        // The empty placeholder stays hidden until the presenter reports results or an empty
        // state, and the first page is asked for with a null token.
        hideEmptyRecentSearch()
        presenter?.getRecentSearch(null)
    }

    override fun onEndReached() {
        // do nothing
    }

    fun initLists() {
        val linearLayoutManager = LinearLayoutManager(context)
        recent_search_list?.layoutManager = linearLayoutManager
        recentSearchAdapter = context?.let { RecentSearchAdapter(it, this) }
        recent_search_list?.adapter = recentSearchAdapter
        recent_search_list?.setSpaceBetweenItems(0f, 16f, 0f, 8f)

        // Scrolling this list calls startLoadingMoreItems with the stored token, and
        // setPaginationParams gives the listener the next token.
        recentSearchPaginator = PaginationScrollListener(linearLayoutManager, this)
        recent_search_list?.addOnScrollListener(recentSearchPaginator!!)

        // Keeps up to five pages on each side of the current one alive, so their results survive
        // tab switches.
        pager?.offscreenPageLimit = 5
        // The adapter can switch the pager to a given page through this callback.
        pagerAdapter = SearchPagerAdapter(childFragmentManager, { pos ->
            pager?.currentItem = pos
        }).also { searchPagerAdapter = it }
        pager?.adapter = pagerAdapter
        tabs?.setupWithViewPager(pager)
        pager?.addOnPageChangeListener(this)
        // Reopens the tab the presenter last recorded.
        pager?.currentItem = presenter?.currentTab ?: 0
    }

    override fun startLoadingMoreItems(pageToken: String?) {
        presenter?.getRecentSearch(pageToken)
    }

    override fun stopLoadingMoreItems() {
        // do nothing
    }

    override fun setPaginationParams(pageToken: String?, hasMore: Int) {
        // Only a hasMore of exactly 1 lets the listener load another page; any other value is
        // passed as false.
        recentSearchPaginator?.setPageToken(pageToken, hasMore == 1)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // do nothing
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // do nothing
    }

    override fun onPageSelected(position: Int) {
        // presenter.currentTab still holds the previous tab here, so the adapter gets both the old
        // and new positions plus the current query before currentTab is updated.
        searchPagerAdapter?.updateFragmentVisibility(presenter?.currentTab ?: 0, position, search?.text?.toString() ?: "")
        presenter?.currentTab = position
    }

    override fun addResults(list: List<SearchResult>) {
        recentSearchAdapter?.addResults(list)
    }

    override fun clearAllRecentSearch() {
        recentSearchAdapter?.clear()
        showEmptyRecentSearch()
    }

    override fun showEmptyRecentSearch() {
        empty_recent_search?.visible()
    }

    override fun hideEmptyRecentSearch() {
        empty_recent_search?.gone()
    }

    override fun onRecentSearchClicked(result: SearchResult?) {
        navigateToSearchResult(result)
    }

    override fun onClearRecentSearchClicked(result: SearchResult?) {
        // A recent entry is removed only when it has both id and type, but the empty placeholder
        // is checked either way.
        if (result?.type != null && result.id != null) {
            presenter?.removeRecent(result.id!!, result.type!!)
            recentSearchAdapter?.remove(result)
        }
        if (recentSearchAdapter?.itemCount == 0) {
            showEmptyRecentSearch()
        }
    }

    override fun showRecentSearch() {
        recent_search_layout?.visible()
    }

    override fun hideRecentSearch() {
        recent_search_layout?.gone()
    }

    override fun navigateToSearchResult(searchResult: SearchResult?) {
        // Results without an id, or with a type not listed below, are ignored.
        if (searchResult?.id !=  null) {
            when (searchResult.type) {
                "users" -> {
                    parentActivity?.let {
                        // The id is parsed as a double and then truncated, so "42.0" gives 42,
                        // while a non-numeric id passes null.
                        NavigationManager.getInstance(it).navigateToUser(searchResult.id?.toDoubleOrNull()?.toLong())
                    }
                }
                "places" -> {
                    parentActivity?.pushFragment(
                        UniversalFeedFragment.newInstance(place = searchResult.id),
                        R.anim.slide_to_left_in
                    )
                }
                "hashtags" -> {
                    parentActivity?.pushFragment(
                        UniversalFeedFragment.newInstance(hashtagID = searchResult.id),
                        R.anim.slide_to_left_in
                    )
                }
                "text" -> {
                    // Filling the field fires the text watcher, which runs the debounced search;
                    // the cursor is then moved to the end.
                    search?.setText(searchResult.title)
                    search?.setSelection(search?.text?.length ?: 0)
                }
            }
        }
    }

    override fun back() {
        // Only when the activity can pop this fragment is the exit animation played; otherwise
        // back handling goes to the activity.
        if (parentActivity?.canPopFragment() == true) {
            var searchParent = search?.parent as? View
            var searchSmallWidth = getScreenWidth() - resources.dp2px(48f)
            var searchXDifference = resources.dp2px(24f).toFloat()
            searchParent?.let {
                // Returns the field to screen width minus 48dp at x = 24dp and the top padding to
                // 0, then pops with a fade once the 150 ms animation ends.
                ViewPropertyObjectAnimator.animate(searchParent)
                    .width(searchSmallWidth)
                    .x(searchXDifference)
                    .setDuration(150)
                    .withStartAction {
                        view?.let {
                            ViewPropertyObjectAnimator.animate(it)
                                .setDuration(150)
                                .topPadding(0)
                                .start()
                        }
                    }
                    .withEndAction {
                        parentActivity?.popFragment(R.anim.fade_out)
                    }
                    .start()
            }
            // With no search parent no animation runs, so the fragment is popped right away.
            searchParent ?: let {
                parentActivity?.popFragment(R.anim.fade_out)
            }
        } else {
            parentActivity?.onBackPressed()
        }
    }
}
