/*
 * Screen operations the location presenter calls to switch between a results list and a no-result
 * error.
 */
package com.veltaza.feedc.screens.search.locations

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Attachment

interface SearchLocationView : BaseView {
    fun showResults()
    fun showNoResultError()
    fun hideResults()
    fun setResults(results: MutableList<Attachment>)
    fun initLists()
    fun hideError()

}
