/*
 * Recycler adapter base that lays out two item lists, each preceded by a separator row, or only
 * the first list when standardListMode is on. getItem, getItemIndex, getItemViewType and
 * getItemCount share the same position arithmetic and must agree on where the separators sit.
 * Separator positions yield a null item. Subclasses fill the lists through the add and clear
 * methods, which by default refresh the whole list.
 */
package com.veltaza.feedc.screens.notifications.adapter

import android.content.Context
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder

abstract class DoubleListsWithSeparatorAdapter<T, VH : BaseViewHolder>(private val context: Context) :
    BaseRecyclerAdapter<VH>(context) {

    companion object {
        const val ITEM_TYPE_FIRST_SEPARATOR = 0
        const val ITEM_TYPE_SECOND_SEPARATOR = 1
        const val ITEM_TYPE = 2
    }

    var standardListMode = false
    protected var firstItems = arrayListOf<T>()
    protected var secondItems = arrayListOf<T>()

    /**
     * Separators have no item, so they fall back to the base id, while real items use their
     * hashCode.
     */
    override fun getItemId(position: Int) = getItem(position)?.hashCode()?.toLong() ?: super.getItemId(position)

    // Layout outside standard mode: separator, first items, separator, second items
    protected fun getItem(position: Int): T? {
        val firstCount = firstItems.size
        val secondCount = secondItems.size

        if (standardListMode) {
            return if (firstItems.isNotEmpty() && position < firstCount) {
                firstItems[position]
            } else {
                null
            }
        }

        // Example with first [a, b] and second [c]: positions 0 and 3 are separators, 1 and 2 give
        // a and b, and 4 gives secondItems[4 - 2 - 2], which is c.
        return if (position == 0) {
            null
        } else if (firstItems.isEmpty()) {
            secondItems[position - 1]
        } else if (position - 1 < firstCount) {
            firstItems[position - 1]
        } else if (position == firstCount + 1) {
            null
        } else if (position < firstCount + secondCount + 2) {
            secondItems[position - firstCount - 2]
        } else {
            null
        }
    }

    /**
     * Maps an item to its adapter position, or -1 when it is absent; in standard mode only
     * firstItems is searched. With first [a, b] and second [c], c maps to 0 + 2 + 2 = 4 and b maps
     * to 1 + 1 = 2.
     */
    protected fun getItemIndex(item: T): Int {
        var index = firstItems.indexOf(item)
        if (!standardListMode) {
            if (index == -1) {
                index = secondItems.indexOf(item)
                if (index != -1) {
                    index += firstItems.size + 2
                }
            } else {
                index += 1
            }
        }
        return index
    }

    open fun addFirstItems(items: List<T>, notifyDatSetChanged: Boolean = true) {
        firstItems.addAll(items)
        if (notifyDatSetChanged) {
            notifyDataSetChanged()
        }
    }

    open fun addSecondItems(items: List<T>, notifyDatSetChanged: Boolean = true) {
        secondItems.addAll(items)
        if (notifyDatSetChanged) {
            notifyDataSetChanged()
        }
    }

    open fun clear(notifyDatSetChanged: Boolean = true) {
        firstItems.clear()
        secondItems.clear()
        if (notifyDatSetChanged) {
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int =
        if (standardListMode) {
            ITEM_TYPE
        } else {
            when {
                // When firstItems is empty, the leading row is the second list's separator, so
                // position 0 alone selects the second separator type.
                position == 0 && firstItems.isNotEmpty() -> {
                    ITEM_TYPE_FIRST_SEPARATOR
                }
                position == 0
                        || firstItems.isNotEmpty() && position == firstItems.size + 1 -> {
                    ITEM_TYPE_SECOND_SEPARATOR
                }
                else -> ITEM_TYPE
            }
        }

    /**
     * Outside standard mode each non-empty list adds its size plus one separator row, so first [a,
     * b] and second [c] give 5, and two empty lists give 0.
     */
    override fun getItemCount() =
        if (standardListMode) {
            firstItems.size
        } else {
            var count = 0
            count += if (firstItems.isNotEmpty()) {
                firstItems.size
            } else {
                0
            }
            count += if (secondItems.isNotEmpty()) {
                secondItems.size
            } else {
                0
            }
            if (firstItems.isNotEmpty()) {
                count++
            }
            if (secondItems.isNotEmpty()) {
                count++
            }
            count
        }
}
