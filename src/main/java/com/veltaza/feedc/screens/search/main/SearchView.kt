/*
 * Screen operations SearchPresenter calls for recent searches: appending results, clearing them,
 * storing the next page token and has-more flag, and toggling the empty state.
 */
package com.veltaza.feedc.screens.search.main

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.SearchResult

interface SearchView : BaseView {
    fun back()
    fun navigateToSearchResult(searchResult: SearchResult?)
    fun addResults(items: List<SearchResult>)
    fun showRecentSearch()
    fun hideRecentSearch()
    fun setPaginationParams(pageToken: String?, hasMore: Int)
    fun showEmptyRecentSearch()
    fun hideEmptyRecentSearch()
    fun clearAllRecentSearch()
}
