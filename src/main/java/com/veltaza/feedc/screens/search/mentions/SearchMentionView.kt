/*
 * Gives the mention popup the autocomplete view contract without adding methods.
 */
package com.veltaza.feedc.screens.search.mentions

import com.veltaza.feedc.screens.autocomplete.AutoCompleteView

interface SearchMentionView : AutoCompleteView
