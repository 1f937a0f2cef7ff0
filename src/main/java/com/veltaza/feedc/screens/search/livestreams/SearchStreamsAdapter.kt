/*
 * Feeds a snapping list of live-stream cards so that only the card snapped to the top plays. Items
 * live in feeds, and an item without an id becomes an empty placeholder one screen width tall.
 * GravitySnapHelper reports each snap to onSnap, which makes that card's holder the active one,
 * releases and covers every other holder, then resumes the active one. The first page triggers
 * onSnap(0) after a delay. Follow, stats and mute changes are written both to the bound holders
 * and to feeds, so rows bound later show the same state.
 */
package com.veltaza.feedc.screens.search.livestreams

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.screens.search.OnSearchStreamClickListener
import com.veltaza.feedc.screens.search.holders.SearchStreamVideoHolder
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper

class SearchStreamsAdapter(val context: Context, private var onSearchStreamClickListener: OnSearchStreamClickListener?) : HoldersAdapter<BaseViewHolder>(context), GravitySnapHelper.SnapListener {


    /**
     * Adapter positions index straight into this list, so each change to it needs a matching
     * notify call.
     */
    private val feeds: MutableList<Stream> = mutableListOf()

    override fun getItemCount() = feeds.size

    /**
     * Holder snapped and allowed to play; null before the first snap or when the snapped position
     * has no bound video holder.
     */
    private var activeVideoPostHolder: SearchStreamVideoHolder? = null

    /**
     * Set in onAttachedToRecyclerView; onSnap needs it to find the holder at a position.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Given to every video holder, so muting one card mutes every bound holder and every item in
     * feeds, and cards bound later keep the same sound state.
     */
    private val cellSoundStateChangeCallback: (Boolean) -> Unit = { muted ->
        holders.filterIsInstance<SearchStreamVideoHolder>().forEach {
            it.stream?.isMuted = muted
        }
        feeds.forEach { it.isMuted = muted }
    }
    private val snapHelper: GravitySnapHelper = GravitySnapHelper(Gravity.TOP, this)

    init {
        snapHelper.setScrollMsPerInch(50f)
        // Lets the last card snap to the top as well, so it can become active.
        snapHelper.setSnapLastItem(true)
    }

    fun add(stream: Stream) {
        feeds.add(stream)
        notifyItemInserted(itemCount - 1)
    }

    fun addAll(dataList: List<Stream>) {
        feeds.addAll(dataList)
        // The range starts at the old size: with 5 items and 3 added, itemCount is 8 and positions
        // 5 to 7 are inserted.
        notifyItemRangeInserted(itemCount - dataList.size, dataList.size)
        // first page loaded: activate the first item once it has been laid out
        if (itemCount == dataList.size) {
            Handler(Looper.getMainLooper()).postDelayed({
                onSnap(0)
            }, 300)
        }
    }

    fun setFollowingUser(userID: Long?, isFollowing: Int) {
        holders.filterIsInstance<SearchStreamVideoHolder>().forEach {
            // A null userID matches every stream that has no user or no user id.
            if (it.stream?.user?.id == userID) {
                it.stream?.user?.isFollowing = isFollowing
                it.initFollowingState(it.stream)
            }
        }
        feeds.filter { it.user?.id == userID }.forEach {
            it.user?.isFollowing = isFollowing
        }
    }

    /**
     * Only the four counters are copied, with a null count or a null stream becoming 0; the bound
     * holder is redrawn right away, and feeds is updated so later binds agree.
     */
    fun updateStreamStats(stream: Stream?) {
        holders.filterIsInstance<SearchStreamVideoHolder>().forEach {
            if (it.stream?.id == stream?.id) {
                it.stream?.viewsCount = stream?.viewsCount ?: 0
                it.stream?.likesCount = stream?.likesCount ?: 0
                it.stream?.dislikesCount = stream?.dislikesCount ?: 0
                it.stream?.votes = stream?.votes ?: 0
                it.initLikes(it.stream)
                it.initSubtitle(it.stream)
            }
        }
        feeds.filter { it.id == stream?.id }.forEach {
            it.viewsCount = stream?.viewsCount ?: 0
            it.likesCount = stream?.likesCount ?: 0
            it.dislikesCount = stream?.dislikesCount ?: 0
            it.votes = stream?.votes ?: 0
        }
    }


    /**
     * Placeholders have no id and get the EMPTY view type.
     */
    override fun getItemViewType(position: Int) = if (feeds.get(position).id != null) STREAM else EMPTY

    override fun getItemId(position: Int) = feeds.get(position).hashCode().toLong()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is SearchStreamVideoHolder) {
            holder.bind(feeds[position])
        }

        // Every card other than the snapped one is covered; before any snap the position is -1, so
        // no card is covered.
        if (snapHelper.getCurrentSnappedPosition() != -1 && (snapHelper.getCurrentSnappedPosition() != position)) {
            (holder as? SearchStreamVideoHolder)?.overlayView?.visible()
        } else {
            (holder as? SearchStreamVideoHolder)?.overlayView?.gone()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        if (viewType == STREAM) {
            holder = SearchStreamVideoHolder(inflateViewByID(R.layout.item_feed_stream, parent), context, onSearchStreamClickListener, cellSoundStateChangeCallback)
        } else {
            // The blank view is as tall as the screen is wide, so a placeholder still fills one
            // snap slot.
            holder = object : BaseViewHolder(View(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getScreenWidth())
            }) {
            }
        }
        return holder
    }

    fun stopVideo(destroy: Boolean = true) {
        // Playback is released on every bound video holder, the active one included.
        holders.filterIsInstance<SearchStreamVideoHolder>().forEach {
            it.releasePlayback()
        }
    }

    fun resumeVideo(urlAndPositionMs: Pair<String?, Int?>? = null, playAfterPrepared: Boolean = true) {
        activeVideoPostHolder?.tryToPlay()

        // filter visibleHolders to remove activePlayingHolder
        (visibleHolders.filterIsInstance<SearchStreamVideoHolder>().filterNot { it == activeVideoPostHolder }).let {
            it.forEach { holder ->
                holder.overlayView?.visible()
            }
        }

    }

    override fun onSnap(position: Int) {
        val holder = recyclerView?.findViewHolderForAdapterPosition(position) as? SearchStreamVideoHolder
        // Snapping again to the same holder does nothing, so playback is not restarted.
        if (holder != activeVideoPostHolder) {
            activeVideoPostHolder = holder
            // Fling is capped at one card height, e.g. 600 px for a 600 px card; before layout the
            // height is 0, so the screen width is used instead.
            snapHelper.setMaxFlingDistance(activeVideoPostHolder?.itemView?.height?.takeIf { it > 0 } ?: getScreenWidth())
            // Other holders are released before the active one is resumed, so only one plays at a
            // time.
            holders.filterIsInstance<SearchStreamVideoHolder>().filterNot { it == activeVideoPostHolder }.forEach {
                it.releasePlayback()
                it.overlayView?.visible()
            }
            resumeVideo()
            activeVideoPostHolder?.overlayView?.gone()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // Attaching the helper here routes its snap callbacks to onSnap.
        snapHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Returns real streams only, dropping placeholders without an id.
     */
    fun getStreams() = feeds.filter { it.id != null }

    companion object {
        const val STREAM = -1
        const val EMPTY = -2
    }

}
