/*
 * Triggers paged loading as a list scrolls near its end. onScrolled requests the next page once,
 * then locks itself until setPageToken reports the loaded page and whether more pages exist.
 * hasMore starts false, so nothing loads before the first setPageToken call.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class FeedlPaginationScrollListener(private val layoutManager: RecyclerView.LayoutManager?,
                                    private val mPaginationListener: PaginationListener?) : RecyclerView.OnScrollListener() {
    private var hasMore = false
    private var isLoading = false
    private var pageIndex = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager?.childCount
        val totalItemCount = layoutManager?.itemCount
        var firstVisibleItemPosition: Int? = null

        // A null manager takes this branch and leaves the position null, which is read as 0 below.
        // Any non-linear manager is cast to StaggeredGridLayoutManager, and the first span's
        // position is used.
        if (layoutManager == null || layoutManager is LinearLayoutManager) {
            firstVisibleItemPosition = (layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
        } else {
            val into = (layoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null)
            firstVisibleItemPosition = into?.get(0)
        }

        if (isLoading.not() && hasMore) {
            // Example: 5 visible children starting at position 14, in 20 items, gives 19 >= 19, so
            // page pageIndex + 1 is requested.
            if ((visibleItemCount ?: 0) + (firstVisibleItemPosition ?: 0) >= (totalItemCount ?: 0) - 1 && (firstVisibleItemPosition ?: 0) >= 0) {
                mPaginationListener?.startLoadingMoreItems(pageIndex + 1)
                isLoading = true
            }
        }
    }

    /**
     * Unlocks loading and stores the next state. It must be called after each load, or onScrolled
     * stays locked.
     */
    fun setPageToken(hasMore: Boolean, pageIndex: Int) {
        this.hasMore = hasMore
        this.pageIndex = pageIndex
        isLoading = false

        mPaginationListener?.stopLoadingMoreItems()
    }

    interface PaginationListener {
        fun startLoadingMoreItems(nextPageIndex: Int)
        fun stopLoadingMoreItems()
    }
}
