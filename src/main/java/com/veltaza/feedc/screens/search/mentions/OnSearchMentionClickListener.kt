/*
 * Callback contract through which a tapped mention row reports its mention.
 */
package com.veltaza.feedc.screens.search.mentions

import com.veltaza.feedc.models.Mention

interface OnSearchMentionClickListener {
    fun onSearchedMentionClicked(mention: Mention?)
}
