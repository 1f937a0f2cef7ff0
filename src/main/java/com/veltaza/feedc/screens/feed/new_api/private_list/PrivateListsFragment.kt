package com.veltaza.feedc.screens.feed.new_api.private_list

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.listeners.DraftListScreenListener
import com.veltaza.feedc.utils.view.BackButton
import com.google.android.material.tabs.TabLayout

class PrivateListsFragment : BaseFragment<BaseActivity<*>, BasePresenter<*>>(),
    TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, DraftListScreenListener {

    private var currentTab = 0
    private var privateListsAdapter: PrivateListsPagerAdapter? = null

    override fun getLayoutResource() = R.layout.screen_private_list_feed

    override fun initTextFieldsRemote() {
        requireView().findViewById<AppCompatTextView>(R.id.private_list_title)?.setTextAsync(K.string.privateLists())
        requireView().findViewById<AppCompatTextView>(R.id.private_list_title)?.setDrawableSize(16f, 20f)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPager()
        requireView().findViewById<BackButton>(R.id.back)?.setOnClickListener {
            parentActivity?.onBackPressed()
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // Restores visibility for the last selected page when this screen shows again.
        privateListsAdapter?.updateFragmentVisibility(currentTab)
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
        // -1 matches no page, so every child is treated as hidden while this screen is hidden.
        privateListsAdapter?.updateFragmentVisibility(-1)
    }

    private fun initPager() {
        // Drops listeners left from an earlier setup so each tab or page callback is delivered
        // only once after they are re-added below.
        requireView().findViewById<TabLayout>(R.id.tabs)?.clearOnTabSelectedListeners()
        requireView().findViewById<ViewPager>(R.id.feed_pager)?.clearOnPageChangeListeners()
        requireView().findViewById<ViewPager>(R.id.feed_pager)?.pageMargin = resources.dp2px(8f)
        // Passing false turns off auto-refresh, so tabs are not rebuilt on adapter changes and the
        // custom tab views set in initFeedTabs stay in place.
        requireView().findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(requireView().findViewById(R.id.feed_pager),false)
        val startScreenType =
            arguments?.getSerializable(START_SCREEN_TYPE) as PrivateListScreenType

        privateListsAdapter = context?.let {
            PrivateListsPagerAdapter(it, startScreenType,this,childFragmentManager)
        }
        pagerAdapter = privateListsAdapter
        requireView().findViewById<ViewPager>(R.id.feed_pager)?.adapter =
            pagerAdapter
        requireView().findViewById<TabLayout>(R.id.tabs)?.addOnTabSelectedListener(this)
        requireView().findViewById<ViewPager>(R.id.feed_pager)?.addOnPageChangeListener(this)
        // Keeps every page alive (two with the current list), so switching tabs never recreates a
        // feed. A null adapter gives 0, which ViewPager raises to 1.
        requireView().findViewById<ViewPager>(R.id.feed_pager)?.offscreenPageLimit =
            privateListsAdapter?.count ?: 0
        // Runs after the adapter is attached, because the tabs only exist once the TabLayout is
        // linked to a populated pager.
        initFeedTabs(PrivateListsPagerAdapter.feedList)
        // The index follows the order of feedList, so DRAFTS maps to 0 and SAVED to 1.
        currentTab = PrivateListsPagerAdapter.feedList.indexOfFirst { it.first == startScreenType }
        requireView().findViewById<ViewPager>(R.id.feed_pager)?.currentItem = currentTab
        // Selecting the tab explicitly applies the active title colour through onTabSelected.
        requireView().findViewById<TabLayout>(R.id.tabs)?.getTabAt(currentTab)?.select()
    }

    private fun initFeedTabs(feedList: List<Pair<PrivateListScreenType, String>>) {
        feedList.forEachIndexed { index, pair ->
            val tab = requireView().findViewById<TabLayout>(R.id.tabs)?.getTabAt(index)
            tab?.setCustomView(R.layout.view_tab)
            val title = tab?.customView?.findViewById<TextView>(R.id.tab_text)
            val tabBadge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
            title?.text = pair.second
            tabBadge?.invisible()
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Reselecting reapplies the active style and also scrolls the current page to the top.
        onTabSelected(tab)
        privateListsAdapter?.scrollUp(currentTab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        val title = tab?.customView?.findViewById<TextView>(R.id.tab_text)
        title?.setTextColor(resources.getColor(R.color.textNotActive))
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val title = tab?.customView?.findViewById<TextView>(R.id.tab_text)
        val tabBadge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
        title?.setTextColor(resources.getColor(R.color.textMain))
        tabBadge?.text = ""
        tabBadge?.invisible()
    }

    override fun onPageSelected(position: Int) {
        // Keeps currentTab current, because showing the screen again and reselecting a tab both
        // rely on it.
        currentTab = position
        privateListsAdapter?.updateFragmentVisibility(position)
    }

    override fun continuePostingWithDraftPost(postModel: PostModel?) {
        parentActivity?.run {
            NavigationManager.getInstance(this).navigateToNewPost(post = postModel,isOldDraft = true)
        }
    }

    override fun receivedDraftListCount(count: Int) {
    }

    override fun onCreatePostClicked() {
        parentActivity?.run {
            NavigationManager.getInstance(this).navigateToPostingFlow()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    companion object {
        private const val START_SCREEN_TYPE = "start_screen_type"

        fun newInstance(screenType: PrivateListScreenType = PrivateListScreenType.DRAFTS) =
            PrivateListsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(START_SCREEN_TYPE, screenType)
                }
            }
    }
}
