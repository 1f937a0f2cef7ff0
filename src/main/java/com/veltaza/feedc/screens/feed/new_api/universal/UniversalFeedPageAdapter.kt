/*
 * Supplies one page fragment for each entry of a tab list derived from the feed type: a poll feed
 * gets one page and any other type gets three. The list is cached in the companion, so every
 * adapter shares it with the fragment that builds the tab labels. It is rebuilt only when a
 * different feed type asks for it. Each created page is recorded in fragmentMap by position, so
 * scrollUp can reach it later.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragmentPagerAdapter
import com.veltaza.feedc.models.enums.FeedType

class UniversalFeedPageAdapter(private val context: Context,
                               fragmentManager: FragmentManager,
                               private val feedType: FeedType,
                               private val place: String? = null,
                               private val hashtagID: String? = null,
                               private val isPollFeed: Boolean = false)
    : BaseFragmentPagerAdapter(fragmentManager) {

    companion object {

        /**
         * For example, a call with POLL yields one pair. A later call with CITY finds a different
         * feedListType and replaces the list with three pairs.
         */
        fun getFeedList(feedType: FeedType): List<Pair<FeedType, String>> {
            // the cached list is rebuilt when it was made for another feed type
            if (feedList.isEmpty() || feedListType != feedType) {
                feedList = if (feedType == FeedType.POLL) {
                    listOf(
                            FeedType.LOCAL to K.string.latestPosts()
                    )
                } else {
                    listOf(
                            FeedType.LOCAL to K.string.latestPosts(),
                            FeedType.NEWS to K.string.news(),
                            FeedType.TRENDING to K.string.trending()
                    )
                }
                feedListType = feedType
            }
            return feedList
        }

        private var feedList: List<Pair<FeedType, String>> = emptyList()

        private var feedListType: FeedType? = null
    }


    override fun getItem(position: Int): Fragment {
        val universalPageFragment = UniversalPageFragment.newInstance(feedType,
                getFeedList(feedType)[position].first,
                place,
                hashtagID,
                isPollFeed,
                position)
        // Only the first page gets needInitFeed set to false; the other pages keep their default.
        if (position == 0) {
            universalPageFragment.needInitFeed = false
        }
        fragmentMap[position] = universalPageFragment
        return universalPageFragment
    }

    override fun getCount(): Int {
        return getFeedList(feedType).size
    }

    /**
     * Does nothing for a tab whose page has not been created yet or is not a
     * UniversalPageFragment.
     */
    fun scrollUp(currentTab: Int) {
        if (fragmentMap.containsKey(currentTab)) {
            (fragmentMap[currentTab] as? UniversalPageFragment)?.scrollUp()
        }
    }
}
