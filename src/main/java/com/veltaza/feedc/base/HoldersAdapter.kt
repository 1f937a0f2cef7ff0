package com.veltaza.feedc.base

import android.content.Context

/**
 * HoldersAdapter providing ability to easy iterate and handle VisibleHolders.
 *
 * When view object of a holder is attached/recycled/detached, it will dispatch the message to the holder of the view.
 *
 * [holders][visibleHolders] can be accessed from Adapter.holders/Adapter.visibleHolders.
 * 
 * **/

abstract class HoldersAdapter<VH : BaseViewHolder>(context: Context): BaseRecyclerAdapter<VH>(context){

    /**
     * Holders that have been bound and not yet recycled. getHolderByAdapterPosition and findHolder
     * search only this set.
     */
    val holders = mutableSetOf<VH>()

    /**
     * Holders currently attached to the window.
     */
    val visibleHolders = mutableSetOf<VH>()

    /**
     * Subclasses overriding this must call super, or the holder is never tracked.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        holders.add(holder)
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holders.remove(holder)
    }

    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        visibleHolders.add(holder)
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        visibleHolders.remove(holder)
    }

    /**
     * Returns the first bound holder at the given adapter position.
     * **/
    fun getHolderByAdapterPosition(position: Int): VH? = holders.find { it.adapterPosition == position }

    /**
     * Finds holder by the predicate.
     * **/
    fun findHolder(predicate: (VH) -> Boolean): VH? = holders.find(predicate)

}
