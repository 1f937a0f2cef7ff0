/*
 * Asks for the next page when a RecyclerView is scrolled near its last item, using the page token
 * the caller hands in. The caller passes each page's token, and whether more pages follow, to
 * setPageToken, which re-arms the listener. onScrolled then either requests that page through
 * PaginationListener and disarms itself until the next setPageToken, or reports the end.
 */
package com.veltaza.feedc.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class PaginationScrollListener(
    private val layoutManager: RecyclerView.LayoutManager?,
    private val mPaginationListener: PaginationListener?
) : RecyclerView.OnScrollListener() {
    var pageToken: String? = null
        private set

    /**
     * Starts true so that no request fires before the first setPageToken call.
     */
    private var isLoading = true
    private var hasMore: Boolean? = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val childCount = layoutManager?.childCount
        val totalItemCount = layoutManager?.itemCount
        var firstVisibleItemPosition: Int? = null

        when (layoutManager) {
            null, is LinearLayoutManager -> firstVisibleItemPosition = (layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
            else -> firstVisibleItemPosition = (layoutManager as StaggeredGridLayoutManager?)?.findFirstVisibleItemPositions(
                null
            )?.get(0)
        }

        // Near-end test, for example 5 children shown from position 15 of 21 items: 5 + 15 = 20 >=
        // 21 - 1, so it passes. A first position of -1 (nothing visible) is rejected.
        if (!isLoading && (childCount ?: 0) + (firstVisibleItemPosition ?: 0) >= (totalItemCount ?: 0) - 1 && (firstVisibleItemPosition ?: 0) >= 0 && pageToken != null) {
            if (hasMore == true) {
                mPaginationListener?.startLoadingMoreItems(pageToken!!)
                isLoading = true

            } else if (hasMore == false)
                // isLoading stays false on this branch, so onEndReached repeats on every scroll
                // event made at the end.
                mPaginationListener?.onEndReached()
        }
    }

    /**
     * Leaves isLoading unchanged. With a null token, no callback fires until setPageToken is
     * called again.
     */
    fun clear() {
        pageToken = null
        hasMore = false
    }

    fun setPageToken(token: String?, hasMore: Boolean) {
        this.pageToken = token
        this.hasMore = hasMore
        isLoading = false
        mPaginationListener?.stopLoadingMoreItems()
    }

    interface PaginationListener {
        fun onEndReached()
        fun startLoadingMoreItems(pageToken: String?)
        fun stopLoadingMoreItems()
    }
}
