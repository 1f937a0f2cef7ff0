/*
 * Hosts the five search tabs and passes visibility changes and search requests on to their page
 * fragments. getItem records each created fragment in fragmentMap by position, and every other
 * method reaches pages only through that map. When the user leaves the first tab for another,
 * updateFragmentVisibility takes that tab's already loaded results and pagination state for the
 * target page, then starts the target page's search with them.
 */
package com.veltaza.feedc.screens.search.pages

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragmentPagerAdapter
import com.veltaza.feedc.models.SearchModel

class SearchPagerAdapter(
    fragmentManager: FragmentManager,
    private var selectTabCallback: ((pageId: Int) -> Unit)? = null) : BaseFragmentPagerAdapter(fragmentManager) {
    /**
     * The order of this list fixes the page positions 0 to 4, and getCount takes its size from it.
     */
    private val titles = arrayListOf(K.string.searchTabTop(), K.string.searchTabLocations(), K.string.searchTabPeople(), K.string.searchTabTags(), K.string.searchTabArticles())

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
    override fun getItem(position: Int): Fragment {
        // Saving the fragment here is what lets the methods below reach it. Positions that were
        // never created are absent from the map.
        val fragment = SearchPageFragment.newInstance(position, selectTabCallback)
        fragmentMap[position] = fragment
        return fragment
    }

    fun updateFragmentVisibility(currentPosition: Int, nextPosition: Int, searchText: String) {
        // Every known page other than the target is told it is hidden, and that includes the
        // current page.
        fragmentMap.filter { nextPosition != it.key }.forEach {
            (it.value as? SearchPageFragment)?.onFragmentHidden()
        }

        if (fragmentMap.containsKey(nextPosition)) {
            (fragmentMap[nextPosition] as? SearchPageFragment)?.onFragmentVisible()

            //get top page search models and give paginations for that model
            val prefillModels = arrayListOf<SearchModel>()
            var prefillPaginationsParams: Pair<String?, Int>? = null

            // Prefill happens only on a move away from the first tab. For example, going from 0 to
            // 2 asks page 0 for its models and paging state for page 2.
            if (currentPosition == 0 &&
                nextPosition != 0 &&
                fragmentMap.containsKey(0)
            ) {
                //get all models
                prefillModels.addAll((fragmentMap[0] as? SearchPageFragment)?.getPrefillModelsForPage(nextPosition) ?: listOf())
                //get pagination token and page info
                prefillPaginationsParams = (fragmentMap[0] as? SearchPageFragment)?.getPrefillPaginationParams(nextPosition)
            }

            // The search still runs without prefill, using an empty list and null params.
            search(nextPosition, searchText, prefillModels, prefillPaginationsParams)
        }
    }

    fun clearPaginationsParams() {
        // Every created page's pagination is reset to a null token with zero counts.
        fragmentMap.forEach {
            (it.value as? SearchPageFragment)?.setPaginationParams(null, 0, 0)
        }
    }

    fun search(position: Int, searchText: String, prefillModels: List<SearchModel> = listOf(), prefillPaginationsParams: Pair<String?, Int>? = null) {
        // A position with no created fragment is skipped without error.
        if (fragmentMap.containsKey(position)) {
            (fragmentMap[position] as? SearchPageFragment)?.tryToSearch(searchText, prefillModels, prefillPaginationsParams)
        }
    }

}
