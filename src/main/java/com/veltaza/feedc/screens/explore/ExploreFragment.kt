/*
 * Builds the Explore screen: a search box, video and live buttons, a paged hashtag section and a
 * list of places, all filled by ExplorePresenter through the ExploreView callbacks. When the view
 * is created, it builds the presenter and sets up the lists. Then reloadExplore clears both
 * sections, shows a shimmer loader and asks the presenter for hashtags and explore data. The
 * fragment stays registered on EventBus from attach to detach. A location change only sets a flag,
 * and the reload runs the next time the fragment becomes visible. Tapping a hashtag or a place
 * opens a UniversalFeedFragment for it.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.facebook.shimmer.ShimmerFrameLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.ChangeLocationEvent
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setHeightDP
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.feed.new_api.videos.VideoGalleryMode
import com.veltaza.feedc.screens.search.main.SearchFragment
import com.rd.PageIndicatorView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExploreFragment : BaseFragment<BaseActivity<*>, ExplorePresenter>(), ExploreView, OnExploreHashtagClickListener, OnExplorePlaceClickListener {
    override fun getLayoutResource(): Int {
        return R.layout.screen_explore
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts from onAttach to onDetach, so events can arrive while no view exists;
        // the handler only sets a flag and touches no views.
        EventBus.getDefault().register(this)
    }

    /**
     * Fills the labels with remote strings and resets the hashtag indicator to zero pages. Both
     * section headers start hidden until setHashtags or setPlaces receives a non-empty list.
     */
    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView?>(R.id.explore_search_text)?.text = K.string.search()
        requireView().findViewById<TextView?>(R.id.favorite_locations_header_title)?.text = K.string.discoverOtherLocations()
        requireView().findViewById<TextView?>(R.id.topics_header_title)?.text = K.string.topicsForYou()
        requireView().findViewById<TextView?>(R.id.videos_button)?.text = K.string.videos()
        requireView().findViewById<TextView?>(R.id.lives_button)?.text = K.string.livesTv()
        requireView().findViewById<PageIndicatorView?>(R.id.hashtag_indicator)?.setCount(0)
        requireView().findViewById<TextView?>(R.id.topics_header_title)?.gone()
        requireView().findViewById<TextView?>(R.id.favorite_locations_header_title)?.gone()
    }


    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    private var placesAdapter: ExplorePlacesAdapter? = null

    /**
     * Set by onLocationChangedEvent and cleared by onFragmentVisible, so several location changes
     * while hidden cause just one reload.
     */
    private var reload: Boolean = false

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        if (reload) {
            reload = false
            reloadExplore()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter must exist before reloadExplore, which calls it. With no context it stays
        // null, and the presenter calls in reloadExplore are skipped by the safe calls.
        presenter = context?.let { ExplorePresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        initLists()
        reloadExplore()

        requireView().findViewById<FrameLayout?>(R.id.explore_search)?.setOnClickListener {
            parentActivity?.pushFragment(SearchFragment.newInstance(), R.anim.fade_in)
            NewAnalyticsManager.sendSearchedEvent("explore")
        }

        requireView().findViewById<TextView?>(R.id.videos_button)?.setOnClickListener {
            parentActivity?.also {
                NavigationManager.getInstance(it).navigateToVideoGallery(null, mode = VideoGalleryMode.SEARCH)
            }
        }

        requireView().findViewById<TextView?>(R.id.lives_button)?.setOnClickListener {
            parentActivity?.also {
                NavigationManager.getInstance(it).navigateToStreamSearch()
            }
        }
    }

    /**
     * Empties both sections first, so old hashtags and places are not shown while loading. The
     * shimmer stays on until hideLoader is called.
     */
    private fun reloadExplore() {
        setHashtags(emptyList())
        setPlaces(emptyList())
        showLoader()
        presenter?.getPopularHashtags()
        presenter?.getExploreResponse()
    }

    private fun initLists() {
        requireView().findViewById<RecyclerView?>(R.id.favorite_locations)?.layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView?>(R.id.favorite_locations)?.setHasFixedSize(true)

        val context = context
        placesAdapter = context?.let { ExplorePlacesAdapter(it, this) }
        requireView().findViewById<RecyclerView?>(R.id.favorite_locations)?.adapter = placesAdapter
        requireView().findViewById<RecyclerView?>(R.id.favorite_locations)?.setSpaceBetweenItems(
                0f,
                16f,
                0f,
                8f)

        // Side padding with clipToPadding off lets the pager draw pages inside the padding area.
        // The page margin is half that padding, truncated; for example, a pagerSpacingPx of 63
        // gives a margin of 31.
        val pagerSpacingPx = resources.dp2px(24f)
        requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.setPadding(pagerSpacingPx, 0, pagerSpacingPx, 0)
        requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.clipToPadding = false
        requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.pageMargin = (pagerSpacingPx.toFloat() / 2f).toInt()
    }

    override fun onExploreHashtagClicked(hashtag: Hashtag?) {
        // Hashtags without a name are ignored, and the name itself is passed as hashtagID.
        hashtag?.name?.let {
            parentActivity?.pushFragment(UniversalFeedFragment.newInstance(hashtagID = it))
        }
    }

    override fun onExplorePlaceClicked(place: Attachment?) {
        // A null place or id still opens the feed, with a null place argument.
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(place = place?.id))
    }

    override fun setHashtags(hashtags: List<Hashtag>?) {
        // Null and empty lists are handled the same way: the header is hidden, the pager adapter
        // is removed and the height drops to 0.
        if (hashtags.isNullOrEmpty()) {
            requireView().findViewById<TextView?>(R.id.topics_header_title)?.gone()
        } else {
            requireView().findViewById<TextView?>(R.id.topics_header_title)?.visible()
        }
        if (hashtags.isNullOrEmpty()) {
            requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.adapter = null
        } else {
            requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.adapter = context?.let { ExploreHashtagPagerAdapter(it, this@ExploreFragment, hashtags) }
        }
        val size = hashtags?.size ?: 0
        // Height grows by 116 dp for every two hashtags, up to 348 dp for five or more; for
        // example, 3 hashtags give 232 dp.
        when (size) {
            0 -> requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.setHeightDP(0f)
            1, 2 -> requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.setHeightDP(116f)
            3, 4 -> requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.setHeightDP(232f)
            else -> requireView().findViewById<ViewPager?>(R.id.hashtags_pager)?.setHeightDP(348f)
        }
        // Runs after the adapter is replaced or removed, so the indicator is bound to the pager
        // with its current adapter.
        requireView().findViewById<PageIndicatorView?>(R.id.hashtag_indicator)?.setViewPager(requireView().findViewById<ViewPager?>(R.id.hashtags_pager))
    }

    override fun setPlaces(places: List<Attachment>?) {
        if (places.isNullOrEmpty()) {
            requireView().findViewById<TextView?>(R.id.favorite_locations_header_title)?.gone()
        } else {
            requireView().findViewById<TextView?>(R.id.favorite_locations_header_title)?.visible()
        }
        // A null list becomes an empty ArrayList, so the adapter is cleared instead of keeping old
        // places.
        placesAdapter?.setPlaces(places ?: ArrayList())
    }

    override fun showLoader() {
        // The shimmer is made visible before it starts, and hideLoader stops it before hiding it.
        requireView().findViewById<ShimmerFrameLayout?>(R.id.explore_shimmer)?.visible()
        requireView().findViewById<ShimmerFrameLayout?>(R.id.explore_shimmer)?.startShimmer()
    }

    override fun hideLoader() {
        requireView().findViewById<ShimmerFrameLayout?>(R.id.explore_shimmer)?.stopShimmer()
        requireView().findViewById<ShimmerFrameLayout?>(R.id.explore_shimmer)?.gone()
    }

    /**
     * Delivered on the main thread. It only marks the screen for reload instead of reloading at
     * once, so a hidden fragment does no network work until it is shown again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationChangedEvent(event: ChangeLocationEvent) {
        reload = true
    }

}
