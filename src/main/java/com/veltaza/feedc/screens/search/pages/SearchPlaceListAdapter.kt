/*
 * Shows place search results as a horizontal list of fixed-width cards. setAll replaces the whole
 * backing list and redraws. onBindViewHolder sizes and spaces each card and then hands its result
 * to SearchPlaceHolder, which gets the click listener.
 */
package com.veltaza.feedc.screens.search.pages

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.screens.search.OnSearchResultClickListener
import com.veltaza.feedc.screens.search.holders.SearchPlaceHolder

class SearchPlaceListAdapter(private val context: Context, private val onSearchResultClickListener: OnSearchResultClickListener?) : BaseRecyclerAdapter<BaseViewHolder>(context) {
    private val models: MutableList<SearchResult> = mutableListOf()

    /**
     * The id comes from the result's hashCode, so equal results share an id.
     */
    override fun getItemId(position: Int): Long = models[position].hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        SearchPlaceHolder(context, LayoutInflater.from(context).inflate(R.layout.item_search_place_horizontal, parent, false), onSearchResultClickListener)

    override fun getItemCount(): Int = models.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val searchModel = models[position]
        
        // Holders of any other type are left unbound.
        if (holder is SearchPlaceHolder) {
            // Only the first card gets a 24dp start margin. A null leaves that side unchanged, and
            // every card gets 8dp at its end.
            holder.itemView.setMarginsDp(startDp = if (position == 0) 24f else null,
                endDp = 8f,
                topDp = null,
                bottomDP = null)

            // Each card is half the screen wide, so a 1080 px screen gives 540 px.
            holder.itemView.setWidthPX((getScreenWidth() / 2f).toInt())
            holder.bind(searchModel)
        }
    }

    fun setAll(results: List<SearchResult>) {
        // The list is replaced, not appended to. An empty input clears the list.
        models.clear()
        models.addAll(results)
        notifyDataSetChanged()
    }
}
