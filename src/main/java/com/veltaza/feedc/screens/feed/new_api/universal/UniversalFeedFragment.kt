/*
 * Shows one feed screen chosen from the fragment arguments. onViewCreated builds the presenter and
 * derives a feed type from the poll flag, hashtag and place name, and it closes the screen when
 * none fits. initFeed then attaches a pager adapter of page fragments to the tabs. initFeedTabs
 * labels each tab from the same list the adapter's pages come from, so it must run after the
 * adapter is attached. Page and visibility changes pass the current tab index to the adapter, and
 * the presenter later calls setFeedInfo to fill the header, whose toolbar title fades in as the
 * app bar collapses.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.FeedInfo
import com.veltaza.feedc.models.enums.FeedType
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.screen_universal_feed.*

class UniversalFeedFragment : BaseFragment<BaseActivity<*>, UniversalFeedPresenter>(), UniversalFeedView,
        ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener, AppBarLayout.OnOffsetChangedListener {

    companion object {

        /**
         * A null place or hashtag is left out of the bundle, so getString reads null later, while
         * the poll flag is always written.
         */
        fun newInstance(place: String? = null, hashtagID: String? = null, isPollFeed: Boolean = false): UniversalFeedFragment {
            val fragment = UniversalFeedFragment()
            val bundle = Bundle()
            place?.let {
                bundle.putString(PLACE, it)
            }
            hashtagID?.let {
                bundle.putString(HASHTAG_ID, it)
            }
            bundle.putBoolean(IS_POLL_FEED, isPollFeed)
            fragment.arguments = bundle
            return fragment
        }

        const val PLACE = "place"
        const val HASHTAG_ID = "hashtag"
        const val FEED_TYPE = "feed_type"
        const val FEED_SUBTYPE = "feed_subtype"
        const val IS_POLL_FEED = "is_poll_feed"
        const val TAB_INDEX = "tab_index"
    }

    // Stays null if there was no context when initFeed ran, so every use is null-safe.
    private var feedContentAdapter: UniversalFeedPageAdapter? = null

    // Index of the shown page, kept current by onPageSelected and used for scroll-to-top and
    // visibility updates.
    private var currentTab: Int = 0

    override fun initTextFieldsRemote() {
        feed_info_view?.gone()
    }

    override fun getLayoutResource() = R.layout.screen_universal_feed

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = context?.let { UniversalFeedPresenter(it, this) }
        presenter?.placeName = (arguments?.getString(PLACE))
        // Any '#' is stripped, so '#news' is stored as 'news'.
        presenter?.hashtagID = (arguments?.getString(HASHTAG_ID)?.replace("#", ""))
        val isPollFeed = arguments?.getBoolean(IS_POLL_FEED, false)
            ?: false
        // Checks run in order, so the poll flag wins over a hashtag and a hashtag wins over a
        // place. A place equal to 'world' in any case gives WORLD. Otherwise a name shorter than
        // five characters counts as a country, so 'US' gives COUNTRY and 'Paris' gives CITY.
        presenter?.feedType = when {
            isPollFeed -> FeedType.POLL
            presenter?.hashtagID != null -> FeedType.HASHTAG
            presenter?.placeName?.toLowerCase() == "world" -> FeedType.WORLD
            presenter?.placeName != null -> {
                if (presenter?.placeName!!.length < 5) FeedType.COUNTRY
                else FeedType.CITY
            }
            else -> null
        }

        // Without a feed type there is nothing to show, so the screen is closed before any view
        // wiring or loading.
        if (presenter?.feedType == null) {
            parentActivity?.onBackPressed()
            return
        }

        super.onViewCreated(view, savedInstanceState)

        back?.setOnClickListener({ parentActivity?.onBackPressed() })

        // Tapping the toolbar scrolls the visible page back to the top.
        toolbar?.setOnClickListener { feedContentAdapter?.scrollUp(currentTab) }
        app_bar?.addOnOffsetChangedListener(this)

        initFeed()
        presenter?.getFeedInfo()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        feedContentAdapter?.updateFragmentVisibility(currentTab)
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
        // Passes -1, which matches no page index, in place of the current tab.
        feedContentAdapter?.updateFragmentVisibility(-1)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        try {
            // Alpha grows with how far the bar has collapsed and is capped at 1: with maxOffset at
            // 474 px, a verticalOffset of -237 gives 0.5 and -600 gives 1.
            val offset = Math.abs(verticalOffset).toFloat()
            val maxOffset = dp2px(resources, 158f)
            feed_info_toolbar_title?.alpha = Math.min(offset / maxOffset, 1f)
        } catch (ignored: Throwable) {
        }
    }

    // Old listeners are cleared first so that repeated calls don't register this fragment twice.
    private fun initFeed() {
        currentTab = 0
        tabs?.clearOnTabSelectedListeners()
        feed_pager?.clearOnPageChangeListeners()
        feed_pager?.pageMargin = dp2px(resources, 8f)
        tabs?.setupWithViewPager(feed_pager, false)

        if (context != null) {
            feedContentAdapter = UniversalFeedPageAdapter(context!!,
                    childFragmentManager,
                    presenter?.feedType!!,
                    presenter?.placeName,
                    presenter?.hashtagID,
                    presenter?.feedType == FeedType.POLL)
        }
        pagerAdapter = feedContentAdapter
        feed_pager?.adapter = pagerAdapter
        feed_pager?.addOnPageChangeListener(this)
        tabs?.addOnTabSelectedListener(this)
        // Setting the offscreen limit to the page count keeps every page alive once created, for
        // example all three pages of a non-poll feed.
        feed_pager?.offscreenPageLimit = feedContentAdapter?.count ?: 0
        initFeedTabs()
        feed_pager?.currentItem = currentTab
        tabs?.getTabAt(currentTab)?.select()

        // A poll feed has only one page, so its tab strip is hidden.
        if ((feedContentAdapter?.count ?: 0) <= 1) tabs?.gone()
        else tabs?.visible()
    }

    // Tab positions match adapter positions because both come from getFeedList with the same feed
    // type. Badges start hidden.
    private fun initFeedTabs() {
        presenter?.feedType?.let { feedType ->
            UniversalFeedPageAdapter.getFeedList(feedType).forEachIndexed { index, pair ->
                val tab = tabs?.getTabAt(index)
                tab?.setCustomView(R.layout.view_tab)
                val tabText = tab?.customView?.findViewById<TextView>(R.id.tab_text)
                val tabBadge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
                tabText?.text = pair.second
                tabBadge?.invisible()
            }
        }
    }


    // Reapplies the selected styling, then scrolls the current page to the top.
    override fun onTabReselected(tab: TabLayout.Tab?) {
        onTabSelected(tab)
        feedContentAdapter?.scrollUp(currentTab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        val tabText = tab?.customView?.findViewById<TextView>(R.id.tab_text)
        tabText?.setTextColor(resources.getColor(R.color.textNotActive))
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val tabText = tab?.customView?.findViewById<TextView>(R.id.tab_text)
        val tabBadge = tab?.customView?.findViewById<TextView>(R.id.tab_badge)
        tabText?.setTextColor(resources.getColor(R.color.textMain))
        tabBadge?.text = ""
        tabBadge?.invisible()
    }

    override fun onPageScrollStateChanged(state: Int) {
        // do nothing
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // do nothing
    }

    override fun onPageSelected(position: Int) {
        currentTab = position
        feedContentAdapter?.updateFragmentVisibility(position)
    }

    // Null info hides the header. The icon checks run in order, so a feed type that is not poll,
    // location or hashtag keeps whatever icon was already set.
    override fun setFeedInfo(info: FeedInfo?) {
        if (info != null) {
            feed_info_view?.visible()
            when {
                presenter?.feedType == FeedType.POLL -> feed_info_icon?.setImageResource(R.drawable.ic_new_poll)
                presenter?.feedType?.isLocationFeed == true -> feed_info_icon?.setImageResource(R.drawable.ic_location)
                presenter?.feedType == FeedType.HASHTAG -> feed_info_icon?.setImageResource(R.drawable.ic_hashtag)
            }
            feed_info_title?.text = info.title
            feed_info_toolbar_title?.text = info.title
        } else {
            feed_info_view?.gone()
        }
    }
}
