/*
 * Callbacks from search result rows: user, hashtag and place taps, following a user, and a
 * header's view-all with its tab index.
 */
package com.veltaza.feedc.screens.search

import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.SearchResult

interface OnSearchResultClickListener {

    fun onSearchUserClicked(user: SearchResult?)

    fun onSearchHashTagClicked(hashtag: Hashtag?)

    fun onSearchPlaceClicked(place: SearchResult?)

    fun onViewAllClicked(tabIndex: Int)

    fun onUserFollowClicked(userModel: SearchResult?)
}
