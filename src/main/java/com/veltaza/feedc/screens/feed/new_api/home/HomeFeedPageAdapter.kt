package com.veltaza.feedc.screens.feed.new_api.home

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.BaseFragmentPagerAdapter
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.screens.unauthorized.UnauthorizedFragment

/**
 * A pager adapter for the home feeds to use in a ViewPager. It creates and returns a feed list
 * view fragment based on the page position.
 */
class HomeFeedPageAdapter(private val context: Context, fragmentManager: FragmentManager)
    : BaseFragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        val feedType = feedList[position].first
        // Offline users get the unauthorized screen in place of the following and for-you feeds.
        val fragment: BaseFragment<*, *> = if (!SharedPreferenceManager.isOnline() && (feedType == FeedType.FOLLOWING || feedType == FeedType.FOR_YOU)) {
            UnauthorizedFragment.newInstance(K.string.unauthorizedFeedTitle(), K.string.unauthorizedFeedSubtitle(), R.drawable.image_unauthorized)
        } else {
            HomeFeedPageFragment.newInstance(feedType)
        }

        // The news feed loads first; once it has loaded, the following and local feeds start loading
        val newsFeedIndex = feedList.indexOfFirst { it.first == FeedType.NEWS }
        // The news page skips its own initial load; once its first feed arrives, the callback
        // starts the following and local pages. Pages not yet in fragmentMap, or shown as
        // UnauthorizedFragment, give null and are skipped.
        if (position == newsFeedIndex && fragment is HomeFeedPageFragment) {
            fragment.setNeedInitFeed(false)
            fragment.setInitialFeedCallback {
                val followingFeedIndex = feedList.indexOfFirst { it.first == FeedType.FOLLOWING }
                val localFeedIndex = feedList.indexOfFirst { it.first == FeedType.LOCAL }
                (fragmentMap.get(followingFeedIndex) as? HomeFeedPageFragment)?.initLoadFeed()
                (fragmentMap.get(localFeedIndex) as? HomeFeedPageFragment)?.initLoadFeed()
            }
        }

        // Keyed by position so scrollUp and the news callback can reach created pages.
        fragmentMap.put(position, fragment)
        return fragment
    }

    override fun getCount() = feedList.size

    fun scrollUp(currentTab: Int, refresh: Boolean = false) {
        if (fragmentMap.containsKey(currentTab)) {
            // Unauthorized pages ignore scroll and refresh.
            val fragment = fragmentMap.get(currentTab) as? HomeFeedPageFragment
            fragment?.scrollUp()
            if (refresh) {
                fragment?.refreshCurrentFeed()
            }
        }
    }

    fun sendFeedChangedAnalyticsEvent(position: Int) {
    }

    companion object {
        /**
         * List order sets tab positions; feed indices are looked up by type.
         */
        val feedList = listOf(Pair(FeedType.FOLLOWING, K.string.followingFeedTitle()),
                Pair(FeedType.NEWS, K.string.news()),
                Pair(FeedType.LOCAL, K.string.nearMe()),
                Pair(FeedType.TRENDING, K.string.trending()))

    }
}
