package com.veltaza.feedc.screens.chat.info

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.models.Attachment

/**
 * Shows a chat's shared attachments in a list that only grows, through addAll. Each
 * SharedMediaHolder receives its own attachment together with the whole list.
 */
class SharedMediaAdapter(context: Context) : BaseRecyclerAdapter<SharedMediaHolder>(context) {

    private val context = context
    private var mediaList: MutableList<Attachment>? = ArrayList()

    override fun getItemId(position: Int): Long {
        // The id is the attachment's hash code, or the base adapter's id when the list is null.
        return mediaList?.get(position)?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    fun addAll(medias: List<Attachment>) {
        mediaList?.addAll(medias)
        // The start position is the size before the append: with 4 items and 3 added, itemCount is
        // 7, so rows 4 to 6 are announced as inserted.
        notifyItemRangeInserted(itemCount - medias.size, medias.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharedMediaHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_shared_media, parent, false)
        return SharedMediaHolder(context, view)
    }

    override fun getItemCount(): Int {
        return mediaList?.size ?: 0
    }

    override fun onBindViewHolder(holder: SharedMediaHolder, position: Int) {
        holder.bind(mediaList?.get(position), mediaList)
    }

}
