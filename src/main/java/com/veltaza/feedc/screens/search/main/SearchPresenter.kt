/*
 * Loads recent searches page by page and deletes them, one by one or all at once, through
 * SearchRepository, passing results and loader, empty-state and error updates to the view on the
 * main thread. A null page token marks the first page. Only the first page shows the loader,
 * clears the old list and sets the empty state; later pages only append. Each observer is handed
 * to rememberObserver after subscribing.
 */
package com.veltaza.feedc.screens.search.main

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchPresenter(context: Context, view: SearchView) : BasePresenter<SearchView>(context, view) {

    var currentTab = 0

    fun getRecentSearch(pageToken: String?) {
        // The elvis form runs the right side only when pageToken is null, that is, for the first
        // page.
        pageToken ?: view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject) ?: return
                pageToken ?: view?.clearAllRecentSearch()
                val items = mutableListOf<SearchResult>()
                try {
                    // The reply is a list of groups, each with its own results array; all groups
                    // are flattened into one list, so groups of 2 and 3 items give 5.
                    if (json.has("results") && json.get("results").isJsonArray) {
                        json.get("results").asJsonArray.forEach {
                            val obj = it.asJsonObject
                            val o: List<SearchResult> = if (obj.has("results") && obj.get("results").isJsonArray) {
                                JsonUtils.GSON.fromJson(obj.get("results").asJsonArray, object : TypeToken<List<SearchResult>>() {}.type)
                            } else {
                                emptyList()
                            }
                            items.addAll(o)
                            // Pagination is set for each group that carries both keys, so the last
                            // such group decides the token and the has_more value, which is read
                            // as an Int.
                            if (obj.has("page_token") && obj.has("has_more")) {
                                view?.setPaginationParams(obj.get("page_token").asString, obj.get("has_more").asInt)
                            }

                        }
                    }
                } catch (e: Throwable) {
                }
                // Any exception while parsing ends the loop early, and whatever was gathered
                // before it is still added.
                view?.addResults(items)
                view?.hideLoader()
                pageToken ?: if (items.isEmpty()) {
                    view?.showEmptyRecentSearch()
                } else {
                    view?.hideEmptyRecentSearch()
                }
            }

            override fun onRequestError(error: Throwable, reponseStatus: Int?, errorField: String?) {
                view?.hideLoader()
                // A failed first page shows the empty state; a failed later page keeps the list
                // already shown.
                pageToken ?: view?.showEmptyRecentSearch()
            }
        }
        SearchRepository.recentSearch(pageToken)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun removeRecent(id: Any, type: String) {
        val observer = object : BaseRequestObserver() {
            // Success needs no action here; only failures reach the view, as a hidden loader and
            // the error message.
            override fun onRequestSuccess(json: Any) {
            }

            override fun onRequestError(error: Throwable, reponseStatus: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        SearchRepository.removeRecents(id, type)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun removeAllRecents() {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
            }

            override fun onRequestError(error: Throwable, reponseStatus: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        SearchRepository.removeRecents()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }


}
