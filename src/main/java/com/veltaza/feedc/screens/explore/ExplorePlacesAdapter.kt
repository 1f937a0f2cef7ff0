/*
 * Keeps a list of place Attachments for RecyclerView and inflates item_explore_place holders that
 * share one click listener. setPlaces replaces the whole list, addPlace inserts only when no place
 * with the same id is present, and removePlaceForID takes out the first place with a matching id,
 * each sending the matching change notice.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.models.Attachment

class ExplorePlacesAdapter(context: Context, private var onExplorePlaceClickListener: OnExplorePlaceClickListener?)
    : BaseRecyclerAdapter<ExplorePlaceHolder>(context) {

    private var context: Context = context
    private val items = mutableListOf<Attachment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExplorePlaceHolder {
        return ExplorePlaceHolder(
            context,
            LayoutInflater.from(context).inflate(R.layout.item_explore_place, parent, false),
            onExplorePlaceClickListener)
    }

    override fun getItemId(position: Int): Long {
        return items[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ExplorePlaceHolder, position: Int) {
        holder.bind(items[position])
    }

    fun setPlaces(places: List<Attachment>) {
        items.clear()
        items.addAll(places)
        notifyDataSetChanged()
    }

    fun addPlace(place: Attachment, position: Int = itemCount) {
        // A place whose id is already listed is dropped even if its other fields differ; the
        // default position appends.
        items.find {
            it.id == place.id
        } ?: run {
            items.add(position, place)
            notifyItemInserted(position)
        }
    }

    fun removePlaceForID(placeID: String?) {
        // Kotlin's == lets a null placeID match a place whose id is null.
        items.find {
            it.id == placeID
        }?.let {
            // The index comes from the element just found, so it points at a place in the list.
            val index = items.indexOf(it)
            items.removeAt(index)
            if (index >= 0)
                notifyItemRemoved(index)
        }
    }

}
