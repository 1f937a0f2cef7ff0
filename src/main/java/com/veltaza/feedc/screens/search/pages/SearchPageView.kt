/*
 * Contract the search presenter uses to fill, clear, highlight and page one search tab and to
 * switch its empty state.
 */
package com.veltaza.feedc.screens.search.pages

import com.veltaza.feedc.models.SearchModel
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface SearchPageView : BaseFeedView {

    fun addResults(results: List<SearchModel>)

    fun clearResults()

    fun highlightSearchTextInResults(value: String)

    fun showEmptyResults(searchText: String)

    fun hideEmptyResults()

    fun tryToSearch(searchText: String, prefillModels: List<SearchModel>, paginationsParams: Pair<String?, Int>?)

    fun getPrefillModelsForPage(page: Int): List<SearchModel>

    /**
     * Returns the page token and the hasMore flag, where 1 means more pages.
     */
    fun getPrefillPaginationParams(page: Int): Pair<String?, Int>

    fun setPaginationParams(pageToken: String?, hasMore: Int, pageIndex: Int)
}
