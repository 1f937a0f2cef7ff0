/*
 * Shows, in a bottom sheet, the list of users the presenter returns for one post, along with a
 * total count line and follow buttons on each row. newInstance stores the post id and the sheet
 * height in the fragment arguments, and onViewCreated builds the presenter from them.
 * onViewCreated also wires the list, its adapter and a pagination listener that share one layout
 * manager, then asks for the first page. The presenter answers through the VotersListView
 * callbacks, which add rows, set the count text and pass the next page token to the pagination
 * listener.
 */
package com.veltaza.feedc.screens.feed.new_api.voters

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.screens.feed.new_api.adapters.VotersListAdapter
import com.veltaza.feedc.screens.feed.new_api.listeners.OnVotersListClickListener
import com.veltaza.feedc.utils.SystemUtils

class VotersListPopup : BaseBottomSheetFragment<BaseActivity<*>, VotersListPresenter>(),
    OnVotersListClickListener,
    PaginationScrollListener.PaginationListener,
    VotersListView {
    override fun getLayoutResource(): Int = R.layout.screen_voters_list

    private var votersAdapter: VotersListAdapter? = null
    private var paginationScrollerListener: PaginationScrollListener? = null

    /**
     * The presenter and its post id are assigned before super.onViewCreated runs. The first page
     * is requested with a null token only after the adapter and scroll listener are attached, so
     * the first results have an adapter to go into.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { VotersListPresenter(it, this) }
        presenter?.postID = arguments?.getString(POST_ID)
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.voters_list)?.layoutManager = layoutManager

        votersAdapter = context?.let { VotersListAdapter(it, this) }
        requireView().findViewById<RecyclerView>(R.id.voters_list)?.adapter = votersAdapter

        paginationScrollerListener = PaginationScrollListener(layoutManager, this)
        requireView().findViewById<RecyclerView>(R.id.voters_list)?.addOnScrollListener(paginationScrollerListener!!)

        presenter?.getVotersList(null)
    }

    override fun onEndReached() {

    }

    /**
     * Requests the page for the token the pagination listener supplies; its rows come back through
     * addVoters into the adapter's addAll.
     */
    override fun startLoadingMoreItems(pageToken: String?) {
        presenter?.getVotersList(pageToken)
    }

    override fun stopLoadingMoreItems() {

    }

    override fun setVotesCount(count: Int) {
        requireView().findViewById<TextView>(R.id.votes_count)?.text = (count.bigNumberFormat() + " " + count.votesLingvo())
    }

    override fun addVoters(voters: List<UserModel>) {
        votersAdapter?.addAll(voters)
    }

    override fun setPaginationPArams(pageToken: String?, hasMore: Boolean) {
        paginationScrollerListener?.setPageToken(pageToken, hasMore)
    }

    override fun onVotersListVoterClicked(userModel: UserModel?) {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToUser(userModel?.id)
        }
    }

    /**
     * The local flag flips and the row refreshes before the server answers. Only a user whose
     * isFollowing is exactly 1 is unfollowed; any other value, or a null user, takes the follow
     * branch. For example, isFollowing 0 vibrates, calls followUser and sets the flag to 1.
     */
    override fun onVotersListFollowClicked(userModel: UserModel?) {
        if (userModel != null && userModel.isFollowing == 1) {
            presenter?.unfollowUser(userModel.id)
            userModel.isFollowing = 0
        } else {
            SystemUtils.vibrateHapticFeedback()
            presenter?.followUser(userModel?.id)
            userModel?.isFollowing = 1
        }
        votersAdapter?.updateUserFollowState(userModel)
    }

    override fun initTextFieldsRemote() {

    }

    companion object {
        const val POST_ID = "post_id"

        fun newInstance(postID: String): VotersListPopup {
            val fragment = VotersListPopup()
            // Sheet height is two thirds of the screen
            val args = fragment.createBundle(popupHeight = (getScreenHeight() / 3f).toInt() * 2)

            args.putString(POST_ID, postID)
            fragment.arguments = args
            return fragment
        }
    }
}
