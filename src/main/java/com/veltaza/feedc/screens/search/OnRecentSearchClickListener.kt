/*
 * Callbacks for opening or clearing a recent search entry, which may be null.
 */
package com.veltaza.feedc.screens.search

import com.veltaza.feedc.models.SearchResult

interface OnRecentSearchClickListener {

    fun onRecentSearchClicked(result: SearchResult?)

    fun onClearRecentSearchClicked(result: SearchResult?)
}
