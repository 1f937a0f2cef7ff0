/*
 * Callbacks the location search presenter uses to toggle the no-results error and deliver results.
 */
package com.veltaza.feedc.screens.signup.search

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.SearchResult

interface RegisterSearchLocationView : BaseView {
    fun showSearchError()
    fun hideSearchError()
    fun setResults(searchResults: List<SearchResult>)
}
