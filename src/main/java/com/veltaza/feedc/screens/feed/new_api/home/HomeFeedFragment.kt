/*
 * Hosts the home feed as a ViewPager of feed pages, linked to a TabLayout whose tabs each get a
 * custom view with a title, an icon and a badge. A presenter created in onViewCreated requests the
 * current location and drives the screen through the HomeFeedView callbacks: building the feed,
 * toggling the loader and badges, and offering to resume a drafted post. currentTab is the shared
 * position that scroll-to-top, visibility updates and initial selection all read, and page
 * selection keeps it current. Most view methods force-unwrap view, so they may only run while the
 * fragment's view exists.
 */
package com.veltaza.feedc.screens.feed.new_api.home

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.ChangeLocationEvent
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setSizeDP
import com.veltaza.feedc.extensions.showSnackBarWithMultipleActions
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.utils.DateUtils
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFeedFragment :
    BaseFragment<BaseActivity<*>, HomeFeedPresenter>(), HomeFeedView,
    ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {


    override fun getLayoutResource(): Int = R.layout.screen_home_feed
    /**
     * Starts at 1, so a fresh initFeed opens on the second entry of feedList rather than the
     * first.
     */
    private var currentTab = 1

    private var homeFeedContentAdapter: HomeFeedPageAdapter? = null


    // region Lifecycle
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The subscription spans attach to detach rather than the view's lifetime, so location
        // events can arrive with no view; the handler only touches the presenter through a safe
        // call.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }
    // endregion

    override fun scrollUpAndRefresh() {
        // Unlike onTabReselected, this passes true as the second argument to scrollUp.
        homeFeedContentAdapter?.scrollUp(currentTab, true)
    }

    // region Init
    override fun initTextFieldsRemote() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The presenter is set before the base class's onViewCreated runs; with a null context it
        // stays null and every later presenter?. call is skipped.
        this.presenter = context?.let { HomeFeedPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        this.presenter?.requestCurrentLocation()
        NotificationManager.checkNewMessages()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        homeFeedContentAdapter?.updateFragmentVisibility(currentTab)
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()

        homeFeedContentAdapter?.run {
            // -1 is not a valid page position, so the adapter is given no current page while the
            // fragment is hidden.
            updateFragmentVisibility(-1)
        }
    }


    override fun initFeed() {

        // Clearing listeners first keeps a repeated initFeed from stacking duplicate callbacks on
        // the same tab layout and pager.
        view!!.findViewById<TabLayout>(R.id.tabs)?.clearOnTabSelectedListeners()
        view!!.findViewById<ViewPager>(R.id.feed_pager)?.clearOnPageChangeListeners()

        view!!.findViewById<ViewPager>(R.id.feed_pager)?.pageMargin = dp2px(resources, 8f)

        // The pager has no adapter yet; TabLayout builds its tabs when the adapter is assigned
        // below, and false stops later adapter data changes from rebuilding them and discarding
        // the custom tab views.
        view!!.findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(view!!.findViewById<ViewPager>(R.id.feed_pager), false)
        context?.let { homeFeedContentAdapter = HomeFeedPageAdapter(it, childFragmentManager) }

        pagerAdapter = homeFeedContentAdapter
        view!!.findViewById<ViewPager>(R.id.feed_pager)?.adapter = pagerAdapter

        view!!.findViewById<TabLayout>(R.id.tabs)?.addOnTabSelectedListener(this)
        view!!.findViewById<ViewPager>(R.id.feed_pager)?.addOnPageChangeListener(this)
        // Keeps every feed page alive once created; a null adapter gives 0, which ViewPager raises
        // to its default of 1.
        view!!.findViewById<ViewPager>(R.id.feed_pager)?.offscreenPageLimit = homeFeedContentAdapter?.count ?: 0

        // Runs after the adapter is attached because getTabAt returns null until the tabs exist,
        // and initFeedTabs skips null tabs.
        initFeedTabs(HomeFeedPageAdapter.feedList)


        // Both pager and tab are moved to currentTab so the stored position is applied to each.
        view!!.findViewById<ViewPager>(R.id.feed_pager)?.setCurrentItem(currentTab)
        view!!.findViewById<TabLayout>(R.id.tabs)?.getTabAt(currentTab)?.select()
    }


    /**
     * Tab position i is styled from feedList entry i; feed types other than the four listed hide
     * their icon, and each tab starts with its badge hidden.
     */
    private fun initFeedTabs(feedList: List<Pair<FeedType, String>>) {
        for ((index, feedPair) in feedList.withIndex()) {

            val tab = view!!.findViewById<TabLayout>(R.id.tabs)?.getTabAt(index)
            tab?.run {
                setCustomView(R.layout.view_tab)
                val title = customView?.findViewById<TextView>(R.id.tab_text)
                val icon = customView?.findViewById<ImageView>(R.id.tab_icon)
                val badge = customView?.findViewById<TextView>(R.id.tab_badge)
                title?.text = feedPair.second
                badge?.setSizeDP(6f)
                icon?.visible()
                when(feedPair.first) {
                    FeedType.NEWS -> icon?.setImageResource(R.drawable.ic_news_feed)
                    FeedType.TRENDING -> icon?.setImageResource(R.drawable.ic_trending_feed)
                    FeedType.FOR_YOU -> icon?.setImageResource(R.drawable.ic_for_you_feed)
                    FeedType.FOLLOWING -> icon?.setImageResource(R.drawable.ic_following_feed)
                    else -> icon?.gone()
                }
                hideBadge(feedPair.first)
            }

        }
    }

    override fun showBadge(feedType: FeedType) {
        // The tab is found by the feed type's position in feedList, so tab order must match that
        // list. For example, with [NEWS, TRENDING] and two tabs, TRENDING gives index 1, which is
        // below 2, so its badge is shown; an unknown type gives -1 and nothing happens.
        val indexFeed = HomeFeedPageAdapter.feedList.map { it.first }.indexOf(feedType)
        val maxIndex = view!!.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0
        if (indexFeed >= 0 && maxIndex > indexFeed) {
            val tab =
                view!!.findViewById<TabLayout>(R.id.tabs)?.getTabAt(indexFeed)
            val badge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
            badge?.visible()
        }
    }

    override fun hideBadge(feedType: FeedType) {
        val indexFeed = HomeFeedPageAdapter.feedList.map { it.first }.indexOf(feedType)
        val maxIndex = view!!.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0
        if (indexFeed >= 0 && maxIndex > indexFeed) {
            val tab =
                view!!.findViewById<TabLayout>(R.id.tabs)?.getTabAt(indexFeed)
            val badge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
            // Text is cleared as well, and invisible rather than gone keeps the tab layout from
            // shifting.
            badge?.text = ""
            badge?.invisible()
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Reapplies the selected styling, then scrolls the current page up; currentTab already
        // points at this tab because page selection set it.
        onTabSelected(tab)
        homeFeedContentAdapter?.scrollUp(currentTab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        val title = tab?.customView?.findViewById<TextView>(R.id.tab_text)
        val icon = tab?.customView?.findViewById<ImageView>(R.id.tab_icon)
        // Only title and icon are dimmed; the badge keeps its state.
        title?.setTextColor(resources.getColor(R.color.textNotActive))

        icon?.setImageColorResId(R.color.textNotActive)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {

        val title = tab?.customView?.findViewById<TextView>(R.id.tab_text)
        val icon = tab?.customView?.findViewById<ImageView>(R.id.tab_icon)
        val badge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)

        title?.setTextColor(resources.getColor(R.color.textMain))
        icon?.setImageColorResId(R.color.textMain)
        // Selecting a tab clears and hides its badge.
        badge?.text = ""
        badge?.invisible()
    }


    // endregion

    // region Progress
    override fun showLoader() {

        view!!.findViewById<ProgressBar>(R.id.loader)?.visible()
    }

    override fun hideLoader() {
        view!!.findViewById<ProgressBar>(R.id.loader)?.gone()
    }
    // endregion

    // region ViewPager.OnPageChangeListener

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // This keeps currentTab in sync after a swipe or tab tap. For example, moving to page 2
        // sets currentTab to 2, so a later scrollUpAndRefresh or onFragmentVisible acts on page 2.
        currentTab = position
        homeFeedContentAdapter?.updateFragmentVisibility(position)

        homeFeedContentAdapter?.sendFeedChangedAnalyticsEvent(position)
    }
    // endregion

    // region Subscribe
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationChangedEvent(event: ChangeLocationEvent) {
        // Delivered on the main thread; each change simply repeats the same request made in
        // onViewCreated.
        presenter?.requestCurrentLocation()
    }
    // endregion

    override fun showDraftedPostSnackBar(postModel: PostModel) {

        // The snackbar stays until an action is chosen. Yes asks the presenter for the post; No
        // records the draft's lastChangeDate, converted to UTC, as the last declined draft time.
        parentActivity?.let {
            it.showSnackBarWithMultipleActions(
                view!!.findViewById<CoordinatorLayout>(R.id.coordinator),
                K.string.continuePostingQuestion(), R.drawable.ic_pen, R.color.videoGalleryTextMain,
                durationMs = Snackbar.LENGTH_INDEFINITE, positiveActionText = K.string.yes(),
                positiveAction = { presenter?.getPostToContinuePosting(postModel) },
                negativeActionText = K.string.no(),
                negativeAction = {
                    SharedPreferenceManager.lastDeclinedDraftUTC = DateUtils.convertStringDateToUTC(postModel.lastChangeDate)
                })
        }
    }

    override fun continuePosting(post: PostModel) {
        // Opens the new post screen in POST mode with isOldDraft set; nothing happens without a
        // parent activity.
        parentActivity?.run {
            NavigationManager.getInstance(this).navigateToNewPost(
                PostingType.POST,
                post,
                isOldDraft = true
            )
        }
    }
}
