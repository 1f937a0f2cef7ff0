package com.veltaza.feedc.screens.feed.new_api.drafts

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.autoScrollToPosition
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setSizeDP
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.screens.feed.new_api.adapters.DraftListAdapter
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.listeners.DraftListScreenListener
import com.veltaza.feedc.screens.options.OptionClickListener
import kotlinx.android.synthetic.main.screen_draft_list_content.*

class DraftListFragment : BaseFeedFragment<BaseActivity<*>, DraftListPresenter>(), DraftListView,
    FeedlPaginationScrollListener.PaginationListener {

    private var draftListScreenListener: DraftListScreenListener? = null
    private var paginator: FeedlPaginationScrollListener? = null
    private var draftListAdapter: DraftListAdapter? = null
    var needInitFeed: Boolean = true

    companion object {
        /**
         * The listener lives in a field, not arguments. An instance built by the default
         * constructor has none, and every callback is skipped through ?.
         */
        fun newInstance(draftListScreenListener: DraftListScreenListener): DraftListFragment {
            return DraftListFragment().also { it.draftListScreenListener = draftListScreenListener }
        }
    }

    override fun initTextFieldsRemote() {
        // The empty state stays hidden until the presenter reports no drafts.
        hideEmptyState()
        home_feed_empty_button?.setText(K.string.createNewPost())
        home_feed_empty_title?.setText(K.string.emptyDraftListTitle())
        home_feed_empty_subtitle?.setText(K.string.emptyDraftListSubtitle())

        feed_empty_image?.setSizeDP(60f)
        feed_empty_image?.let {
            val padding = resources.dp2px(20f)
            it.setPadding(padding, padding, padding, padding)
        }
        feed_empty_image?.setImageResource(R.drawable.ic_file_landscape)
        feed_empty_image?.setImageColorResId(R.color.textMain)
        feed_empty_image?.setBackgroundResource(R.drawable.circle_controls_background)

    }


    override fun getLayoutResource() = R.layout.screen_draft_list_content


    override fun getFeedListView(): RecyclerView? {
        return draft_list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is set before super.onViewCreated so it already exists during the base
        // setup.
        presenter = context?.let { DraftListPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        initList()
        home_feed_empty_button?.setOnClickListener {
            draftListScreenListener?.onCreatePostClicked()
        }
        // There are two start paths, here or onFragmentVisible, chosen by needInitFeed. Either one
        // loads page 0 and logs the page view once.
        if (!needInitFeed) {
            startLoadingMoreItems(0)
            NewAnalyticsManager.sendPageLoaded(NewAnalyticsManager.PageName.DRAFTS)
        }
    }

    override fun onFragmentVisible() {
        if (needInitFeed) {
            // Cleared before loading so later visibility changes neither reload nor log again.
            needInitFeed = false
            startLoadingMoreItems(0)
            NewAnalyticsManager.sendPageLoaded(NewAnalyticsManager.PageName.DRAFTS)
        }
        super.onFragmentVisible()
    }


    private fun initList() {
        draft_list?.layoutManager = LinearLayoutManager(context)
        draftListAdapter = context?.let {
            DraftListAdapter(
                it,
                this
            )
        }
        adapter = draftListAdapter
        draft_list?.adapter = adapter
        paginator = FeedlPaginationScrollListener(draft_list?.layoutManager, this)
        // Non-null, assigned on the line above.
        draft_list?.addOnScrollListener(paginator!!)
        draft_list?.setSpaceBetweenItems(
            bottomDp = 4f
        )
    }


    override fun onPostClicked(post: PostModel) {
    }


    override fun startLoadingMoreItems(nextPageIndex: Int) {
        presenter?.getDraftPosts(nextPageIndex)
        // The footer shows loading until stopLoadingMoreItems removes it.
        adapter?.addFooter()
    }

    override fun stopLoadingMoreItems() {
        adapter?.removeFooter()
    }

    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
        paginator?.setPageToken(hasMore, pageIndex)
    }

    override fun showPostOptions(options: MutableList<String>, postModel: PostModel?) {
        DialogsManager.showOptionsBottomSheet(parentActivity, options.toTypedArray(),
            onOptionClicked = object : OptionClickListener {
                override fun onOptionBottomSheetClicked(option: String) {
                    when (option) {
                        // Options are matched by their localized label, so these strings must
                        // equal the ones the option list was built from.
                        K.string.edit() -> {
                            presenter?.getPostToContinuePosting(postModel)
                        }
                        K.string.delete() -> {
                            postModel?.id?.let { postId ->
                                val removedItemIndex = adapter?.deletePost(postId)
                                // Handler() binds to the calling thread's looper, here the UI
                                // thread running the sheet callback.
                                val undoHandler = Handler()
                                showBottomSnackBarWithAction(
                                    messageText = K.string.youDeletedDraft(),
                                    leftIconResId = R.drawable.ic_trash,
                                    actionText = K.string.undo(),
                                    actionCallback = {
                                        undoHandler.removeCallbacksAndMessages(null)
                                        removedItemIndex?.let {
                                            // Puts the same post back at its old index and scrolls
                                            // it into view.
                                            adapter?.add(FeedCell().also {
                                                it.type = FeedCellType.POST
                                                it.post = postModel
                                            }, it)
                                            draft_list?.autoScrollToPosition(it)
                                        }
                                    }
                                )

                                undoHandler.postDelayed({
                                    presenter?.deletePost(postModel)
                                }, 5000)
                            }
                        }
                    }
                }
            })
    }

    override fun continuePosting(post: PostModel) {
        draftListScreenListener?.continuePostingWithDraftPost(post)
    }

    override fun showDraftListCount(count: Int) {
        draftListScreenListener?.receivedDraftListCount(count)
    }

    override fun showEmptyState() {
        home_feed_empty_state?.visible()
    }

    override fun hideEmptyState() {
        home_feed_empty_state?.gone()
    }

}
