package com.veltaza.feedc.screens.feed.new_api.private_list

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragmentPagerAdapter
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.drafts.DraftListFragment
import com.veltaza.feedc.screens.feed.new_api.listeners.DraftListScreenListener

class PrivateListsPagerAdapter(private val context: Context,
                               private val startScreenType: PrivateListScreenType,
                               private val draftListScreenListener: DraftListScreenListener?,
                               fragmentManager: FragmentManager
) : BaseFragmentPagerAdapter(fragmentManager) {

    companion object {
        /**
         * List order defines tab positions; getItem and the start-page lookup both index into it.
         * Titles are resolved once, when the companion is first loaded.
         */
        val feedList: List<Pair<PrivateListScreenType, String>> = listOf(
            Pair(PrivateListScreenType.DRAFTS, K.string.drafts()),
            Pair(PrivateListScreenType.SAVED, K.string.saved())
        )
    }

    override fun getItem(position: Int): Fragment {
        val screenType = feedList[position].first
        // Only DRAFTS gets the draft listener; every other type becomes a PrivateListPageFragment.
        val fragment: BaseFeedFragment<*, *> = if (screenType == PrivateListScreenType.DRAFTS) {
            DraftListFragment.newInstance(draftListScreenListener)
        } else {
            PrivateListPageFragment.newInstance(screenType)
        }

        // The start page does not initialize its feed on creation
        val startPage = feedList.indexOfFirst { it.first == startScreenType }
        if(position == startPage) {
            if(fragment is DraftListFragment) fragment.setNeedInitFeed(false)
            if(fragment is PrivateListPageFragment)fragment.setNeedInitFeed(false)
        }

        // Records the page so scrollUp can reach it; a later getItem for the same position
        // replaces the entry.
        fragmentMap[position] = fragment
        return fragment
    }

    override fun getCount(): Int {
        return feedList.size
    }

    fun scrollUp(currentTab: Int) {
        // Does nothing for a position whose page has not been created yet.
        if(fragmentMap.containsKey(currentTab)) {
            (fragmentMap[currentTab] as? BaseFeedFragment<*, *>)?.scrollUp()
        }
    }
}
