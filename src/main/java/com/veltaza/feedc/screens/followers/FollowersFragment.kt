/*
 * Shows a user's followers and followed accounts as two swipeable tabs, with the user and starting
 * tab read from the fragment arguments built by newInstance. onViewCreated creates the presenter,
 * builds the pager through initPager, and after a short delay asks the presenter for the first
 * page of both lists. The presenter reports back through the FollowersView methods, which pass
 * counts, rows and paging tokens to FollowersPagerAdapter. Follow taps call the presenter, flip
 * the row's flag at once, and refresh that row in both tabs.
 */
package com.veltaza.feedc.screens.followers

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.followersLingvo
import com.veltaza.feedc.extensions.followingLingvo
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersAdapter
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.view.BackButton
import com.google.android.material.tabs.TabLayout

class FollowersFragment : BaseFragment<BaseActivity<*>, FollowersPresenter>(), FollowersView, PersonalizeFollowersAdapter.OnPersonalizeFollowerClickListener, ViewPager.OnPageChangeListener {

    private var followersPagerAdapter: FollowersPagerAdapter? = null
    /**
     * Tracks the visible page index, which matches the TAB_ constants because the pager's page
     * position is used as the tab number.
     */
    private var currentTab = TAB_FOLLOWERS
    private val handler = Handler()

    override fun getLayoutResource(): Int {
        return R.layout.screen_followers
    }

    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView>(R.id.header_title)?.text = arguments?.getParcelable<UserModel>(USER_EXTRA)?.getFullName()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter and its userID are set before initPager runs, because initPager hands the
        // presenter to the pager adapter for its paging requests.
        presenter = context?.let { FollowersPresenter(it, this) }
        presenter?.userID = arguments?.getParcelable<UserModel>(USER_EXTRA)?.id
        // getInt returns 0 for a missing key, so TAB_FOLLOWERS is the result either when arguments
        // are absent or when no tab was given.
        currentTab = arguments?.getInt(TAB_EXTRA) ?: TAB_FOLLOWERS
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }
        initPager()

        // After 300 ms, both lists are requested with a null token, meaning their first page. The
        // pager then jumps to the requested tab without animation.
        handler.postDelayed({
            presenter?.getUsers(TAB_FOLLOWERS, null)
            presenter?.getUsers(TAB_FOLLOWING, null)
            requireView().findViewById<ViewPager>(R.id.pager)?.setCurrentItem(currentTab, false)
        }, 300)
    }

    override fun onDestroyView() {
        // Drops the pending delayed load, so it cannot call requireView after the view is gone,
        // which would throw.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun initPager() {
        // Clearing existing listeners first keeps repeated calls from stacking duplicate tab and
        // page listeners.
        requireView().findViewById<TabLayout>(R.id.tabs)?.clearOnTabSelectedListeners()
        requireView().findViewById<ViewPager>(R.id.pager)?.clearOnPageChangeListeners()
        requireView().findViewById<TabLayout>(R.id.tabs)?.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager))
        followersPagerAdapter = context?.let { FollowersPagerAdapter(it, requireView().findViewById<ViewPager>(R.id.pager), presenter, this) }
        requireView().findViewById<ViewPager>(R.id.pager)?.adapter = followersPagerAdapter
        requireView().findViewById<ViewPager>(R.id.pager)?.addOnPageChangeListener(this)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        currentTab = position
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Each tab title is its label word for the count, followed by the formatted count in
     * parentheses.
     */
    override fun updateHeadersCount(followersCount: Int, followingCount: Int) {
        requireView().findViewById<TabLayout>(R.id.tabs)?.getTabAt(0)?.text = followersCount.followersLingvo() + " (" + followersCount.bigNumberFormat() + ")"
        requireView().findViewById<TabLayout>(R.id.tabs)?.getTabAt(1)?.text = followingCount.followingLingvo() + " (" + followingCount.bigNumberFormat() + ")"
    }

    override fun addSuggestions(tab: Int, suggestions: List<Suggestion>) {
        followersPagerAdapter?.addSuggestions(tab, suggestions)
    }

    override fun setPaginationParams(tab: Int, pageToken: String?, hasMore: Boolean) {
        followersPagerAdapter?.setPaginationParams(tab, pageToken, hasMore)
    }

    /**
     * A flag of 1 means already followed, so the tap unfollows. Any other value, including a null
     * row, takes the follow path. The flag is flipped locally right after the presenter call
     * instead of waiting for a reply.
     */
    override fun onFollowClicked(userModel: Suggestion?) {
        if (userModel?.user?.isFollowing == 1) {
            presenter?.unfollowUser(userModel?.user?.id)
            userModel?.user?.isFollowing = 0
        } else {
            SystemUtils.vibrateHapticFeedback()
            presenter?.followUser(userModel?.user)
            userModel?.user?.isFollowing = 1
        }
        // The same user can appear in both lists, so both tabs are asked to redraw that row.
        followersPagerAdapter?.updateUserFollowState(userModel, TAB_FOLLOWING)
        followersPagerAdapter?.updateUserFollowState(userModel, TAB_FOLLOWERS)
    }

    override fun onUserClicked(userModel: Suggestion?) {
        parentActivity?.let { NavigationManager.getInstance(it).navigateToUser(userModel?.user?.id) }
    }

    companion object {
        const val TAB_FOLLOWERS = 0
        const val TAB_FOLLOWING = 1

        const val USER_EXTRA = "user_model"
        const val TAB_EXTRA = "tab"

        /**
         * Builds the argument bundle that onViewCreated and initTextFieldsRemote read back, using
         * the USER_EXTRA and TAB_EXTRA keys.
         */
        fun newInstance(userModel: UserModel?, tab: Int): FollowersFragment {
            val fragment = FollowersFragment()
            val args = Bundle()
            args.putParcelable(USER_EXTRA, userModel)
            args.putInt(TAB_EXTRA, tab)
            fragment.arguments = args
            return fragment
        }
    }
}
