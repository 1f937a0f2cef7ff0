/*
 * Callback for a hashtag clicked on the explore screen; the hashtag may be null.
 */
package com.veltaza.feedc.screens.explore

import com.veltaza.feedc.models.Hashtag

interface OnExploreHashtagClickListener {
    fun onExploreHashtagClicked(hashtag: Hashtag?)
}
