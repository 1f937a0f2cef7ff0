/*
 * Shows a list of suggested people to follow and lets the user follow or unfollow each one. The
 * first page comes from the fragment arguments built by newInstance; later pages are requested by
 * the presenter as the list scrolls. A page token and a has-more flag are passed between the
 * presenter and the scroll listener. Follow taps change the local state at once and send the
 * request through the presenter. Leaving the screen goes to the main screen inside SignUpActivity
 * and goes back anywhere else, and doneClickedCallback runs whenever the view is destroyed.
 */
package com.veltaza.feedc.screens.signup.followers

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.screens.signup.SignUpActivity
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.screen_personalize_followers.*

class PersonalizeFollowersFragment : BaseFragment<BaseActivity<*>, PersonalizeFollowersPresenter>(), PersonalizeFollowersView, PersonalizeFollowersAdapter.OnPersonalizeFollowerClickListener {
    private var paginationScrollListener: PaginationScrollListener? = null
    private var followersAdapter: PersonalizeFollowersAdapter? = null

    // Held only on the instance, not in the arguments bundle.
    var doneClickedCallback: (() -> Unit)? = null

    override fun getLayoutResource(): Int {
        return R.layout.screen_personalize_followers
    }

    override fun onUserClicked(userModel: Suggestion?) {}

    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.suggestedPeopleTitle()
        personalize_followers_subtitle?.text = K.string.suggestedPeopleSubtitle()

        if (activity is SignUpActivity) {
            skip_button?.visible()
        } else {
            skip_button?.invisible()
        }

        skip_button?.text = K.string.skip()

        // The done button (next) has no action of its own; onViewCreated wires it to skip().
        next?.setText(K.string.done())
        next?.setClickEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter and its interestIDs are set before super.onViewCreated runs.
        presenter = context?.let { PersonalizeFollowersPresenter(it, this) }
        val suggestions: List<Suggestion> = arguments?.getParcelableArray(SUGGESTED_PEOPLE)?.toList() as List<Suggestion>
        val pageToken = arguments?.getString(PAGE_TOKEN)
        // has_more travels as an Int where 1 means true; if there are no arguments it reads as
        // false.
        val hasMore = arguments?.getInt(HAS_MORE) == 1
        val interestIDs = arguments?.getStringArrayList(INTERESTS)?.toList() ?: arrayListOf()

        presenter?.interestIDs = interestIDs

        super.onViewCreated(view, savedInstanceState)

        // During sign-up, an empty suggestion list leaves the screen at once, before any listener
        // or list is set up.
        if (suggestions.isEmpty() && activity is SignUpActivity) {
            skip()
            return
        }

        back?.setOnClickListener { parentActivity?.onBackPressed() }
        skip_button?.setOnClickListener { skip() }
        next?.setOnClickListener { skip() }

        initList()

        // An empty list with no token means nothing was prefetched, so the first page is requested
        // with a null token. Otherwise the passed list is shown and the scroll listener gets its
        // token and flag for the next page.
        if (suggestions.isEmpty() && pageToken == null) {
            presenter?.loadMoreSuggestions(null)
        } else {
            followersAdapter?.setAll(suggestions)
            paginationScrollListener?.setPageToken(pageToken, hasMore)
        }
    }

    private fun initList() {
        val mLayoutManager = LinearLayoutManager(context)
        personalize_followers?.layoutManager = mLayoutManager

        followersAdapter = context?.let { PersonalizeFollowersAdapter(it, this) }
        personalize_followers?.adapter = followersAdapter
        personalize_followers?.setSpaceBetweenItems(0f, 1f, 0f, 0f)

        // Only startLoadingMoreItems does anything; it hands the listener's token to the
        // presenter.
        paginationScrollListener = PaginationScrollListener(mLayoutManager, object : PaginationScrollListener.PaginationListener {
            override fun startLoadingMoreItems(pageToken: String?) {
                presenter?.loadMoreSuggestions(pageToken)
            }

            override fun onEndReached() {}

            override fun stopLoadingMoreItems() {}
        })

        // The listener was assigned just above, so the !! holds here.
        personalize_followers?.addOnScrollListener(paginationScrollListener!!)
    }

    /**
     * interface PersonalizeFollowersView
     */

    override fun addSuggestions(list: List<Suggestion>) {
        followersAdapter?.addAll(list)
    }

    override fun setPaginationParams(pageToken: String?, hasMore: Int) {
        paginationScrollListener?.setPageToken(pageToken, hasMore == 1)
    }

    override fun onFollowClicked(suggestion: Suggestion?) {
        val user = suggestion?.user
        // The local flag flips right after the request is started, without waiting for its result.
        // Haptic feedback plays only when following.
        if (user?.isFollowing == 1) {
            presenter?.unfollowUser(user.id)
            user.isFollowing = 0
        } else {
            SystemUtils.vibrateHapticFeedback()
            presenter?.followUser(suggestion?.user)
            suggestion?.user?.isFollowing = 1
        }

        // The adapter redraws the row from the flag set just above.
        followersAdapter?.updateUserFollowState(suggestion)
    }

    override fun skip() {
        if (activity is SignUpActivity) {
            parentActivity?.let { NavigationManager.getInstance(it).navigateToMainScreen(null) }
        } else {
            parentActivity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        // Runs before super on every view teardown, including back navigation and skip.
        doneClickedCallback?.invoke()
        super.onDestroyView()
    }

    override fun showLoader() {
        next?.showLoader()
    }

    override fun hideLoader() {
        next?.hideLoader()
    }

    companion object {
        const val SUGGESTED_PEOPLE = "suggested_people"
        const val INTERESTS = "interests"
        const val PAGE_TOKEN = "page_token"
        const val HAS_MORE = "has_more"

        fun newInstance(
                suggestions: List<Suggestion>,
                interestIDs: List<String>,
                pageToken: String?,
                hasMore: Int,
                doneClickedCallback: (() -> Unit)? = null,
        ) =
                PersonalizeFollowersFragment().apply {
                    this.doneClickedCallback = doneClickedCallback

                    arguments = Bundle().apply {
                        putParcelableArray(SUGGESTED_PEOPLE, suggestions.toTypedArray())
                        // hasMore is stored as an Int under HAS_MORE.
                        putStringArrayList(INTERESTS, interestIDs as ArrayList<String>)
                        putString(PAGE_TOKEN, pageToken)
                        putInt(HAS_MORE, hasMore)
                    }
                }
    }
}
