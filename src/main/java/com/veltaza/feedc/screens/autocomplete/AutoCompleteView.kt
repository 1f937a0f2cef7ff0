/*
 * Contract a screen implements to receive autocomplete suggestions together with an optional query
 * token.
 */
package com.veltaza.feedc.screens.autocomplete

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken

interface AutoCompleteView : BaseView {
    fun setSuggestion(items: List<Mention>, queryToken: QueryToken?)
}
