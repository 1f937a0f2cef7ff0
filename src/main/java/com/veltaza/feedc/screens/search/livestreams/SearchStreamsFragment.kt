/*
 * Shows live streams in a vertical RecyclerView, loaded by SearchStreamsPresenter, and sends each
 * item action (open, vote, follow, share, options) to navigation or to the presenter.
 * onViewCreated creates the presenter before calling super. It then hides the search bar, wires
 * the back button and the toolbar tap, builds the adapter, and requests streams. The adapter field
 * is shared by the view callbacks, the event-bus handlers and the visibility hooks. Because it is
 * null after onDestroyView, late calls and events do nothing. The fragment is registered on
 * EventBus from attach to detach, so follow and stats events reach the list while it exists.
 */
package com.veltaza.feedc.screens.search.livestreams

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.eventbus.UpdateStreamStatsEvent
import com.veltaza.feedc.extensions.autoScrollToPosition
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.screens.search.OnSearchStreamClickListener
import com.veltaza.feedc.utils.view.BackButton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchStreamsFragment : BaseFragment<BaseActivity<*>, SearchStreamsPresenter>(), SearchStreamsView, OnSearchStreamClickListener {

    /**
     * Set in initLists and cleared in onDestroyView; every use goes through ?., so calls made
     * while no view exists are skipped silently.
     */
    private var adapter: SearchStreamsAdapter? = null

    /**
     * Layout
     */
    override fun getLayoutResource(): Int { return R.layout.screen_livestream_search }

    /**
     * Each lookup goes through view?., so if the view is not inflated yet, none of these labels
     * are set.
     */
    override fun initTextFieldsRemote() {
        view?.findViewById<TextView>(R.id.toolbar_title)?.text = K.string.livestreams()
        view?.findViewById<BackButton>(R.id.back)?.setImageColor(0xFFFFFFFF.toInt())
        view?.findViewById<EditText>(R.id.search)?.hint = K.string.searchWithDots()
        view?.findViewById<TextView>(R.id.empty_text)?.text = K.string.noLivesTitle()
    }

    /**
     * Lifecycle
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts from attach to detach, longer than the view, so the handlers below
        // may run while adapter is null and then do nothing.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun onDestroyView() {
        adapter = null
        // Also detaches the adapter from the RecyclerView, so the list no longer refers to it
        // after the view is destroyed.
        view?.findViewById<RecyclerView>(R.id.video_gallery)?.adapter = null
        super.onDestroyView()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // Video playback follows fragment visibility: resumed after the base class handles
        // visibility, and stopped before it handles hiding.
        adapter?.resumeVideo()
    }

    override fun onFragmentHidden() {
        adapter?.stopVideo()
        super.onFragmentHidden()
    }

    /**
     * Base
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated. If context is null, presenter stays null and the
        // getStreams call below is skipped.
        presenter = context?.let { SearchStreamsPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        this.view?.findViewById<FrameLayout>(R.id.search_bar)?.gone()
        this.view?.findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }
        // Tapping anywhere on the toolbar scrolls the list back to position 0.
        this.view?.findViewById<RelativeLayout>(R.id.toolbar)?.setOnClickListener { this.view?.findViewById<RecyclerView>(R.id.video_gallery)?.autoScrollToPosition(0) }

        initLists()
        // Requested only after initLists, so the adapter exists when addStreams is called back.
        presenter?.getStreams()
    }

    /**
     * Init
     */
    private fun initLists() {
        this.view?.findViewById<RecyclerView>(R.id.video_gallery)?.layoutManager = LinearLayoutManager(context)
        adapter = context?.let { SearchStreamsAdapter(it, this) }
        this.view?.findViewById<RecyclerView>(R.id.video_gallery)?.adapter = adapter
        this.view?.findViewById<RecyclerView>(R.id.video_gallery)?.setSpaceBetweenItems(0f, 4f, 0f, 0f)
    }

    /**
     * Callback
     */
    override fun addStreams(list: List<Stream>) {
        // The empty state appears only when the adapter holds nothing and the new batch is empty.
        // With 3 items already shown, an empty batch hides the empty state and adds nothing. If
        // adapter is null, the null itemCount is not equal to 0, so the else branch runs.
        if (adapter?.itemCount == 0 && list.isEmpty()) {
            showEmptyState()
        } else {
            hideEmptyState()
            adapter?.addAll(list)
        }
    }

    /**
     * Appends a blank Stream(); the presenter calls this right after every addStreams.
     */
    override fun addEmptyView() { adapter?.add(Stream()) }

    override fun showEmptyState() { this.view?.findViewById<LinearLayout>(R.id.empty_search_layout)?.visible() }

    override fun hideEmptyState() { this.view?.findViewById<LinearLayout>(R.id.empty_search_layout)?.gone() }

    /**
     * Adapter interface
     */
    override fun onStreamClicked(stream: Stream?) {
        // A null stream is ignored.
        stream ?: return
        parentActivity?.let { activity ->
            val streams = adapter?.getStreams() ?: emptyList()
            val currentIndex = streams.indexOf(stream)
            val size = streams.size
            // If the stream is not in the adapter list (indexOf gives -1), the player opens at
            // index 0. For example, a missing stream in a list of 5 opens the first one.
            val validIndex = if (currentIndex < 0 || currentIndex >= size) 0 else currentIndex
            // Passes the whole adapter list along with the start index, not just the tapped
            // stream.
            NavigationManager.getInstance(activity).navigateToLiveStream(streams, validIndex)
        }
    }

    override fun onStreamVoteClicked(stream: Stream?) { presenter?.voteStream(stream) }

    override fun onStreamDownvoteClicked(stream: Stream?) { presenter?.unvoteStream(stream) }

    /**
     * The user id may be null here and is passed on unchecked.
     */
    override fun onStreamUserClicked(stream: Stream?) { parentActivity?.let { NavigationManager.getInstance(it).navigateToUser(stream?.user?.id) } }

    override fun onStreamFollowClicked(stream: Stream?) {
        // The follow flag is flipped in the adapter before the request, and the presenter's
        // FollowUserEvent corrects it later. Only isFollowing == 1 leads to unfollow. Any other
        // value, or a null stream or user, leads to follow.
        if (stream?.user?.isFollowing == 1) {
            adapter?.setFollowingUser(stream.user?.id, 0)
            presenter?.unfollowUser(stream.user)
        } else {
            adapter?.setFollowingUser(stream?.user?.id, 1)
            presenter?.followUser(stream?.user)
        }
    }

    /**
     * Opens the share popup only when both stream and shareUrl are non-null; the literal "none" is
     * passed as the third argument.
     */
    override fun onStreamShareClicked(stream: Stream?) {
        parentActivity?.let { activity ->
            stream?.shareUrl?.let { url ->
                NavigationManager.getInstance(activity).navigateToSharingPopup(url, ShareType.LIVESTREAM, "none", stream = stream)
            }
        }
    }

    override fun onStreamOptionsClicked(stream: Stream?) {
        parentActivity?.let { activity ->
            val options = arrayListOf(K.string.share())
            DialogsManager.showOptionsBottomSheet(activity, options.toTypedArray(), onOptionClicked = object : OptionClickListener {
                override fun onOptionBottomSheetClicked(option: String) {
                    if (option == K.string.share()) {
                        onStreamShareClicked(stream)
                    }
                }
            })
        }
    }

    /**
     * Event Bus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStreamUpdateEvent(event: UpdateStreamStatsEvent) { adapter?.updateStreamStats(event.stream) }

    /**
     * No thread mode is given, so EventBus runs this on the posting thread. The presenter posts
     * these events from observers that run on the main thread.
     */
    @Subscribe
    fun onFollowUserEvent(event: FollowUserEvent) { adapter?.setFollowingUser(event.userID, if (event.isFollowing) 1 else 0) }
}
