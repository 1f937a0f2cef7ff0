/*
 * Drives the location search screen. It starts a near-me request on init, sends non-empty queries
 * to the interactor and renders whichever list the interactor last filled, reading those lists
 * directly.
 */
package com.veltaza.feedc.screens.search.locations

import android.content.Context
import android.text.TextUtils
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.Attachment

class SearchLocationPresenter(context: Context, view: SearchLocationView) :
    BasePresenter<SearchLocationView>(context, view) {
    private val interactor = SearchLocationInteractor(this)
    private var type: String? = null

    fun initView(type: String?) {
        this.type = type
        view?.initLists()
        view?.hideError()
        view?.hideResults()
        interactor.getLocations(null, type)
    }

    /**
     * Clearing the query sends no new request; it rebuilds the list from the near-me results
     * already held.
     */
    fun handleSearch(textSearch: String) {
        if (TextUtils.isEmpty(textSearch))
            showNearestLocations()
        else
            interactor.getLocations(textSearch, type)
    }

    fun showNearestLocations() {
        onClear()
        interactor.sarchResults?.clear()
        // A header entry is always placed first, so the list is empty only when it is null, and
        // only then is the no-result state shown.
        interactor.sarchResults?.add(0, Attachment().apply { title = K.string.nearMe() })
        interactor.nearMeResults?.forEach {
            interactor.sarchResults?.add(it)
        }
        if (interactor.sarchResults.isNullOrEmpty())
        {
            view?.hideResults()
            view?.showNoResultError()
        } else {
            showResults()
        }

    }

    fun showResults() {
        if (interactor.sarchResults?.isEmpty() == true) {
            view?.hideResults()
            view?.showNoResultError()
        } else {
            view?.showResults()
            view?.setResults(interactor.sarchResults ?: ArrayList())
        }

    }

}
