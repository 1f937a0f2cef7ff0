/*
 * Binds a search row that holds a horizontal list of places by giving its inner RecyclerView a
 * horizontal layout manager and a new SearchPlaceListAdapter, filled from the model and wired to
 * the shared click listener.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.SearchModel
import com.veltaza.feedc.screens.search.OnSearchResultClickListener
import com.veltaza.feedc.screens.search.pages.SearchPlaceListAdapter

class SearchPlaceListHolder(val context: Context, view: View, val onSearchResultClickListener: OnSearchResultClickListener?) : BaseViewHolder(view) {

    fun bind(model: SearchModel) {

        containerView.findViewById<RecyclerView>(R.id.place_list)?.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        // A new adapter is built on every bind, so a recycled row never keeps the places of an
        // earlier model; a null placeList becomes an empty list.
        containerView.findViewById<RecyclerView>(R.id.place_list)?.let { recyclerView ->
            val listAdapter = SearchPlaceListAdapter(context, onSearchResultClickListener)

            listAdapter.setAll(model.placeList ?: ArrayList())
            recyclerView.adapter = listAdapter
        }
    }

}
