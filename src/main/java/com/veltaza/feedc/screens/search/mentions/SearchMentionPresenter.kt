/*
 * Reuses the autocomplete presenter as it is, bound to the mention popup's view.
 */
package com.veltaza.feedc.screens.search.mentions

import android.content.Context

import com.veltaza.feedc.screens.autocomplete.AutoCompletePresenter

class SearchMentionPresenter constructor(context: Context, view: SearchMentionView) :
        AutoCompletePresenter(context, view)
