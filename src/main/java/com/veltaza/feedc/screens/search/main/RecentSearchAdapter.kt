/*
 * Holds recent search items in one list and binds each to a RecentSearchHolder inflated from one
 * layout. Callers append, remove or clear items, and each change is reported to the RecyclerView.
 */
package com.veltaza.feedc.screens.search.main

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.screens.search.OnRecentSearchClickListener
import com.veltaza.feedc.screens.search.holders.RecentSearchHolder

class RecentSearchAdapter(private var context: Context, private val onSearchResultClickListener: OnRecentSearchClickListener?) : HoldersAdapter<BaseViewHolder>(context) {

    // region fields
    private val items: MutableList<SearchResult> = ArrayList()
    // endregion

    // region adapter lifecycle
    override fun getItemId(position: Int): Long {
        // Ids come from the item's hashCode, so equal items share an id.
        return items[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        (holder as? RecentSearchHolder)?.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_search_recent, parent, false)
        return RecentSearchHolder(context, view, onSearchResultClickListener)
    }
    // endregion
    // region search results
    fun addResults(results: List<SearchResult>) {
        items.addAll(results)
        // The new range starts at the old size; with 5 items and 3 added, itemCount is 8 and
        // positions 5 to 7 are reported.
        notifyItemRangeInserted(itemCount - results.size, results.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun remove(result: SearchResult) {
        // The index is read before removing, since remove drops the first equal item and shifts
        // those after it; an absent item changes nothing.
        val position = items.indexOf(result)
        if (items.remove(result) && position > -1) {
            notifyItemRemoved(position)
        }
    }
    // endregion
}
