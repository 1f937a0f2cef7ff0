/*
 * Shows one private feed list, whose kind is fixed by the argument newInstance stores, and pages
 * it in through the presenter. When the view is built it creates the presenter and the list. A
 * scroll listener then asks for further pages, and each request shows a loading footer. The
 * presenter reports back whether more pages exist.
 */
package com.veltaza.feedc.screens.feed.new_api.private_list

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedAdapter
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.utils.view.SpeedyRecyclerView

class PrivateListPageFragment : BaseFeedFragment<BaseActivity<*>, PrivateListPagePresenter>(), PrivateListPageView,
    FeedlPaginationScrollListener.PaginationListener {

    override fun getFeedListView(): RecyclerView? = view?.findViewById<SpeedyRecyclerView>(R.id.private_list)

    override fun initTextFieldsRemote() {
    }

    override fun getLayoutResource(): Int = R.layout.screen_private_list_content

    /**
     * Stays true until the fragment first becomes visible, so the first page is loaded then rather
     * than when the view is built.
     */
    var needInitFeed = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { PrivateListPagePresenter(it, this) }
        // The arguments must hold a screen type, because the cast fails on null; newInstance
        // always puts one there.
        presenter?.privateListScreenType = arguments?.getSerializable(SCREEN_TYPE) as PrivateListScreenType
        super.onViewCreated(view, savedInstanceState)
        initList()
        // A view rebuilt after the first visible load fetches page 0 again here, since
        // onFragmentVisible will not load it a second time.
        if (!needInitFeed) {
            startLoadingMoreItems(0)
        }
    }

    override fun onFragmentVisible() {
        if (needInitFeed) {
            needInitFeed = false
            startLoadingMoreItems(0)
        }
        super.onFragmentVisible()
    }

    private fun initList() {
        getFeedListView()?.layoutManager = LinearLayoutManager(context)

        adapter = context?.let { FeedAdapter(it, this, this) }

        getFeedListView()?.adapter = adapter

        // The listener reads positions from this layout manager, so it is created only after the
        // manager is set above.
        paginator = FeedlPaginationScrollListener(getFeedListView()?.layoutManager, this).also {
            getFeedListView()?.addOnScrollListener(it)
        }
    }

    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
        paginator?.setPageToken(hasMore, pageIndex)
    }

    /**
     * Adds the footer before the request goes out; stopLoadingMoreItems removes it again.
     */
    override fun startLoadingMoreItems(nextPageIndex: Int) {
        adapter?.addFooter()
        presenter?.getFeed(nextPageIndex)
    }

    override fun stopLoadingMoreItems() {
        adapter?.removeFooter()
    }

    private var paginator: FeedlPaginationScrollListener? = null


    companion object {
        private const val SCREEN_TYPE = "screen_type"

        fun newInstance(
            privateListScreenType: PrivateListScreenType
        ) =
            PrivateListPageFragment()
                .apply {
                    arguments = Bundle().apply {
                        putSerializable(SCREEN_TYPE, privateListScreenType)
                    }
                }
    }

}
