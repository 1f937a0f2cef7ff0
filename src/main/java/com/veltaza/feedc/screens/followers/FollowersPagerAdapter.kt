/*
 * Supplies the two pages of the followers screen. Page 0 is followers and page 1 is following, and
 * each page is a freshly built RecyclerView with a PersonalizeFollowersAdapter. Every page gets a
 * PaginationScrollListener, stored by position, that asks the presenter for more rows while
 * scrolling and for suggested people once the end is reached. The fragment pushes incoming rows,
 * follow-state changes and paging tokens in through the public methods, which find the page's list
 * by child index or its listener by position.
 */
package com.veltaza.feedc.screens.followers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersAdapter
import java.util.HashMap

class FollowersPagerAdapter(
    private val context: Context,
    private val pager: ViewPager?,
    private val presenter: FollowersPresenter?,
    private val personalizeFollowerClickListener: PersonalizeFollowersAdapter.OnPersonalizeFollowerClickListener?
) : PagerAdapter() {

    /**
     * Maps page position to its scroll listener, so setPaginationParams can hand later tokens to
     * the right page. A rebuilt page replaces its entry.
     */
    private val paginationListeners = HashMap<Int, PaginationScrollListener>()
    /**
     * instantiateItem returns the RecyclerView itself as the page key, so a plain equality check
     * identifies it.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) K.string.follower10() else K.string.following10()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = PersonalizeFollowersAdapter(recyclerView.context, personalizeFollowerClickListener)
        val paginationListener = PaginationScrollListener(recyclerView.layoutManager, object : PaginationScrollListener.PaginationListener {
            override fun startLoadingMoreItems(pageToken: String?) {
                // The page position is passed as the tab, so page 0 loads followers and page 1
                // loads following.
                presenter?.getUsers(position, pageToken)
            }

            override fun stopLoadingMoreItems() {
            }

            override fun onEndReached() {
                presenter?.getSuggestedPeople(position)
            }
        })
        paginationListeners.put(position, paginationListener)
        recyclerView.addOnScrollListener(paginationListener)

        container.addView(recyclerView)
        return recyclerView
    }

    /**
     * Only the view is removed, and the page's listener stays in paginationListeners.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as? View)
    }

    fun updateUserFollowState(userModel: Suggestion?, currentTab: Int) {
        // Nothing happens unless the pager already has a child at that index and it is a
        // RecyclerView with a PersonalizeFollowersAdapter.
        if (currentTab >= 0 && (pager?.childCount ?: 0) > currentTab) {
            val adapter = (pager?.getChildAt(currentTab) as? RecyclerView)?.adapter
            if (adapter is PersonalizeFollowersAdapter) {
                adapter.updateUserFollowState(userModel)
            }
        }
    }

    /**
     * Appends rows to the list found at that child index, and silently drops them if no such list
     * exists yet.
     */
    fun addSuggestions(tab: Int, suggestions: List<Suggestion>) {
        if (tab >= 0 && (pager?.childCount ?: 0) > tab) {
            val adapter = (pager?.getChildAt(tab) as? RecyclerView)?.adapter
            if (adapter is PersonalizeFollowersAdapter) {
                adapter.addAll(suggestions)
            }
        }
    }

    fun setPaginationParams(tab: Int, pageToken: String?, hasMore: Boolean) {
        // Skipped when that page was never instantiated, since no listener exists to take the
        // token.
        if (paginationListeners.contains(tab)) {
            paginationListeners[tab]?.setPageToken(pageToken, hasMore)
        }
    }
}
