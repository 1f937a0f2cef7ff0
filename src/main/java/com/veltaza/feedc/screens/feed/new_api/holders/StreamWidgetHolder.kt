/*
 * A RecyclerView view holder for a collapsible feed widget that shows live streams. Tapping the
 * header toggles the FeedCell's expanded flag, animates the content height and the header icon,
 * and starts or stops playback. bind stores the FeedCell and builds two views from the same
 * streams: a row of avatar tabs and a horizontal, snapping stream list, so tab i and list item i
 * refer to the same entry. Selecting a tab scrolls the list, and when the list settles it selects
 * the matching tab and saves scrollPosition back into the FeedCell so a rebind restores it.
 * Attach, detach and recycle callbacks are passed on to the adapter's holders.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.smoothScrollToItemStart
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setWidthDP
import com.veltaza.feedc.extensions.setSizeDP
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamWidgetModel
import com.veltaza.feedc.models.enums.StreamWidgetModelType
import com.veltaza.feedc.screens.feed.halper.SnapHelperOneByOne
import com.veltaza.feedc.screens.feed.new_api.adapters.StreamWidgetAdapter
import com.veltaza.feedc.screens.feed.new_api.listeners.OnStreamGroupClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.google.android.material.tabs.TabLayout

import kotlinx.android.extensions.LayoutContainer

class StreamWidgetHolder(
    private val context: Context,
    override val containerView: View,
    private var onStreamGroupClickListener: OnStreamGroupClickListener?
) : BaseViewHolder(containerView), LayoutContainer {
    
    /**
     * Cached from the constructor's context and used for every dp-to-pixel conversion below.
     */
    private val resources: Resources = context.resources

    /**
     * Fixed once per holder: 60% of the screen width minus 48dp. Example: on a 1080px-wide screen
     * where 48dp is 144px, (1080 - 144) * 0.6 = 561.6, which truncates to 561px.
     */
    private val streamWidgetListHeight: Int

    /**
     * Created once in init and reused across binds; each bind replaces its items through setAll.
     */
    private var streamAdapter: StreamWidgetAdapter? = null

    /**
     * The bound cell. The header toggle, the scroll listener and contentHeight all read it, and
     * they write isExpandedGroup and scrollPosition back into it.
     */
    private var widgetModel: FeedCell? = null
    /**
     * Kept so the next bind can remove the previous listener before it adds a new one.
     */
    private var onScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * False until the first bind finishes and never reset here, so it gates haptic feedback on
     * scroll selection.
     */
    private var isVibrateStreamSelection = false
    
    init {
        streamWidgetListHeight = ((getScreenWidth() - dp2px(resources, 48f)) * 0.6f).toInt()

        // The same listener is also passed to the adapter, so the go-live button and the stream
        // items report to one receiver.
        containerView.findViewById<LinearLayout>(R.id.go_live_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onStreamGroupClickListener?.onGoLiveClicked()
            }

        })

        containerView.findViewById<TextView>(R.id.go_live_label)?.text = K.string.goLive()

        containerView.findViewById<RecyclerView>(R.id.stream_list)?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        containerView.findViewById<RecyclerView>(R.id.stream_list)?.setHasFixedSize(true)
        // Without a fixed height the horizontal list would not have the height that contentHeight
        // is based on.
        containerView.findViewById<RecyclerView>(R.id.stream_list)?.setHeightPX(streamWidgetListHeight)
        streamAdapter = StreamWidgetAdapter(context, onStreamGroupClickListener)
        containerView.findViewById<RecyclerView>(R.id.stream_list)?.adapter = streamAdapter

        containerView.findViewById<LinearLayout>(R.id.stream_widget_header)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Flips the expanded flag. If no cell is bound, the safe call skips the
                // assignment, so the flag stays unchanged.
                widgetModel?.isExpandedGroup = widgetModel?.isExpandedGroup == false
                // Runs after the flip, so contentHeight already returns the new target height.
                // Collapsing animates the height to 0.
                containerView.findViewById<LinearLayout>(R.id.stream_widget_content)?.let {
                    ViewPropertyObjectAnimator
                        .animate(it)
                        .height(if (widgetModel?.isExpandedGroup == true) contentHeight else 0)
                        .setDuration(300)
                        .start()
                }
                containerView.findViewById<ImageView>(R.id.stream_widget_header_icon)?.let {
                    ViewPropertyObjectAnimator
                        .animate(it)
                        .rotation(if (widgetModel?.isExpandedGroup == true) 180f else 0f)
                        .setDuration(300)
                        .start()
                }

                // Playback follows the new expanded state. Collapsing stops every stream in the
                // adapter.
                if (widgetModel?.isExpandedGroup == true) {
                    tryToPlayStreams()
                } else {
                    stopStreams()
                }
            }

        })
    }

    // Collapsed: 0; expanded: list height, plus room for the tabs when there are streams
    private val contentHeight: Int
        get() {
            return if (widgetModel?.isExpandedGroup == true) {
                if (widgetModel?.streams?.isNotEmpty() == true) {
                    // Example: with a 561px list and 68dp equal to 204px, the expanded height is
                    // 765px. With no streams the tab row is gone, so only 561px is used.
                    streamWidgetListHeight + dp2px(resources, 68f)
                } else {
                    streamWidgetListHeight
                }
            } else {
                0
            }
        }

    /**
     * May be called again on the same holder with a different cell. All tab, list, listener and
     * height state is rebuilt from the new cell.
     */
    fun bind(widgetModel: FeedCell?) {
        this.widgetModel = widgetModel
        containerView.findViewById<AppCompatTextView>(R.id.stream_widget_header_text)?.let { streamWidgetHeaderText ->
            streamWidgetHeaderText.setTextAsync(widgetModel?.title)
        }
        if (widgetModel?.isExpandedGroup == true) {
            // Sets the rotation with no animation, so a rebind shows the saved state at once
            // instead of playing a transition.
            containerView.findViewById<ImageView>(R.id.stream_widget_header_icon)?.rotation = 180f
        } else {
            containerView.findViewById<ImageView>(R.id.stream_widget_header_icon)?.rotation = 0f
        }

        val streams = widgetModel?.streams ?: emptyList()


        // The tabs must exist before initStreamList runs, because that method selects the tab at
        // the saved scrollPosition.
        initUserList(streams)

        initStreamList(streams)

        isVibrateStreamSelection = true
    }

    /**
     * Builds one avatar tab per stream plus a final dots tab, which lines up with the explore item
     * that initStreamList appends.
     */
    private fun initUserList(streams: List<Stream?>) {
        // Clearing tabs and listeners first stops a rebind from adding duplicate tabs or stacking
        // handlers.
        containerView.findViewById<TabLayout>(R.id.stream_tabs)?.removeAllTabs()
        containerView.findViewById<TabLayout>(R.id.stream_tabs)?.clearOnTabSelectedListeners()
        if (streams.isNotEmpty()) {
            containerView.findViewById<TabLayout>(R.id.stream_tabs)?.visible()
            val users = streams.map { it?.user }
            for (user in users) {
                containerView.findViewById<TabLayout>(R.id.stream_tabs)?.newTab()?.let { tab ->
                    tab.setCustomView(R.layout.item_stream_user)
                    ImageUtils.loadAvatar(tab.customView?.findViewById<ImageView>(R.id.avatar), user?.photo)
                    // A value of 0 clears the ring background. Only the selected tab gets a
                    // border, in onTabSelected.
                    tab.customView?.findViewById<View>(R.id.avatar_state)?.setBackgroundResource(0)
                    containerView.findViewById<TabLayout>(R.id.stream_tabs)?.addTab(tab)
                    tab.view.setWidthDP(56f)
                }
            }

            // The trailing dots tab uses a padded icon instead of an avatar. It pairs with the
            // EXPLORE_STREAM list item.
            containerView.findViewById<TabLayout>(R.id.stream_tabs)?.newTab()?.let { tab ->
                tab.setCustomView(R.layout.item_stream_user)
                val avatarView = tab.customView?.findViewById<ImageView>(R.id.avatar)
                val avatarState = tab.customView?.findViewById<View>(R.id.avatar_state)
                avatarView?.setBackgroundResource(R.drawable.circle_controls_background)
                avatarView?.scaleType = ImageView.ScaleType.FIT_CENTER
                avatarView?.let { val padding = dp2px(resources, 12f); it.setPadding(padding, padding, padding, padding) }
                avatarView?.setImageResource(R.drawable.ic_horizontal_dots)
                avatarView?.setImageColorResId(R.color.blackToWhite)
                avatarState?.setBackgroundResource(0)
                containerView.findViewById<TabLayout>(R.id.stream_tabs)?.addTab(tab)
                tab.view.setWidthDP(56f)
            }
        } else {
            containerView.findViewById<TabLayout>(R.id.stream_tabs)?.gone()
        }

        // Added only after all tabs exist, so selection changes made while the tabs are rebuilt do
        // not reach it.
        containerView.findViewById<TabLayout>(R.id.stream_tabs)?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            // Reselecting runs the full selection again, which scrolls the list back to the item's
            // start.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                onTabSelected(tab)
            }

            // Restores the normal look: no ring and a 44dp avatar.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.avatar_state)?.setBackgroundResource(0)
                tab?.customView?.findViewById<ImageView>(R.id.avatar)?.setSizeDP(44f)
            }

            // Scrolls the list to the tab's position, with 0 for a null tab. It then restyles
            // every other tab by hand, because the framework sends the unselect callback only for
            // the previously selected tab.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                containerView.findViewById<RecyclerView>(R.id.stream_list)?.smoothScrollToItemStart(tab?.position
                    ?: 0)

                // Deselect other tabs
                for (i in 0 until (containerView.findViewById<TabLayout>(R.id.stream_tabs)?.tabCount ?: 0)) {
                    val anotherTab = containerView.findViewById<TabLayout>(R.id.stream_tabs)?.getTabAt(i)
                    if (anotherTab != tab) {
                        onTabUnselected(anotherTab)
                    }
                }

                // The selected avatar shrinks from 44dp to 32dp inside a bordered ring.
                tab?.customView?.findViewById<View>(R.id.avatar_state)?.setBackgroundResource(R.drawable.circle_transparent_with_black_to_white_border)
                tab?.customView?.findViewById<ImageView>(R.id.avatar)?.setSizeDP(32f)
            }
        })
    }

    private fun initStreamList(streams: List<Stream?>) {
        try {
            // SnapHelper throws IllegalStateException if the RecyclerView already has a fling
            // listener. On a rebind of the same holder that exception is caught, and the helper
            // attached first stays in place.
            SnapHelperOneByOne().attachToRecyclerView(containerView.findViewById<RecyclerView>(R.id.stream_list))
        } catch (ex: Throwable) {}

        // Example: three streams give STREAM, STREAM, STREAM, EXPLORE_STREAM, which matches three
        // avatar tabs plus the dots tab. No streams give a single EMPTY item, and the tab row is
        // hidden.
        val streamWidgetModels = if (streams.isNotEmpty()) {
            streams.map { StreamWidgetModel().apply {
                type = StreamWidgetModelType.STREAM
                stream = it
            }}.toMutableList().apply {
                add(StreamWidgetModel().apply {
                    type = StreamWidgetModelType.EXPLORE_STREAM
                })
            }
        } else {
            arrayListOf(
                StreamWidgetModel().apply {
                    type = StreamWidgetModelType.EMPTY
                }
            )
        }

        streamAdapter?.setAll(streamWidgetModels)
        
        // Applied with no animation. A collapsed cell gets a height of 0.
        containerView.findViewById<LinearLayout>(R.id.stream_widget_content)?.setHeightPX(contentHeight)

        (containerView.findViewById<RecyclerView>(R.id.stream_list)?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(widgetModel?.scrollPosition ?: 0, dp2px(resources, 24f))
        // The preceding line restores the saved list position with a 24dp offset. Selecting the
        // tab at the same index also starts a smooth scroll to that item through onTabSelected.
        containerView.findViewById<TabLayout>(R.id.stream_tabs)?.getTabAt(widgetModel?.scrollPosition ?: 0)?.select()

        // Removing the old listener before adding the new one keeps a single listener across
        // rebinds.
        onScrollListener?.let {
            containerView.findViewById<RecyclerView>(R.id.stream_list)?.removeOnScrollListener(it)
        }
        onScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Runs only when a scroll has settled. The first fully visible item decides which
                // tab is selected and what position is saved.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val firstVisibleItemPosition = (containerView.findViewById<RecyclerView>(R.id.stream_list)?.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
                    if (firstVisibleItemPosition != null) {
                        containerView.findViewById<TabLayout>(R.id.stream_tabs)?.getTabAt(firstVisibleItemPosition)?.select()

                        // Vibrates only after the first bind, and only when the settled item
                        // differs from the saved position. The check against -1 skips the case
                        // where no item is fully visible.
                        if (isVibrateStreamSelection && firstVisibleItemPosition > -1 && firstVisibleItemPosition != widgetModel?.scrollPosition) {
                            SystemUtils.vibrateHapticFeedback()
                        }

                        widgetModel?.scrollPosition = firstVisibleItemPosition
                    }
                }
            }
        }
        onScrollListener?.let { containerView.findViewById<RecyclerView>(R.id.stream_list)?.addOnScrollListener(it) }
    }

    fun stopStreams() {
        streamAdapter?.stopStreams()
    }

    /**
     * Sets the adapter's active holder to the one at the saved position. The result is null if
     * that position is not laid out or is not a StreamHolder. Playback is then requested only
     * while the cell is expanded.
     */
    fun tryToPlayStreams() {
        streamAdapter?.let {
            it.activeStreamHolder = containerView.findViewById<RecyclerView>(R.id.stream_list)?.findViewHolderForAdapterPosition(widgetModel?.scrollPosition ?: 0) as? StreamHolder
        }
        if (widgetModel?.isExpandedGroup == true) {
            streamAdapter?.tryToPlayStreams()
        }
    }

    override fun onViewHolderAttached() {
        super.onViewHolderAttached()

        // The nested holders are attached after this holder and, in onViewHolderDetached, detached
        // before it, so the two orders mirror each other.
        streamAdapter?.holders?.forEach { it.onViewHolderAttached() }
    }

    override fun onViewHolderDetached() {
        streamAdapter?.holders?.forEach { it.onViewHolderDetached() }

        super.onViewHolderDetached()
    }

    override fun onViewHolderRecycled() {
        // Releases the avatar images loaded into each tab before the nested holders are recycled.
        for (i in 0 until (containerView.findViewById<TabLayout>(R.id.stream_tabs)?.tabCount ?: 0)) {
            ImageUtils.clearResources(containerView.findViewById<TabLayout>(R.id.stream_tabs)?.getTabAt(i)?.customView?.findViewById<ImageView>(R.id.avatar))
        }

        streamAdapter?.holders?.forEach { it.onViewHolderRecycled() }

        super.onViewHolderRecycled()
    }

    /**
     * Copies the counts into the matching stream in the bound cell so a later rebind shows them.
     * Counts missing from the update are stored as 0. The update is then passed on to the adapter
     * for the items on screen.
     */
    fun updateStreamStats(stream: Stream?) {
        widgetModel?.streams?.forEach { it?.let {
            if (it.id == stream?.id) {
                it.viewsCount = stream?.viewsCount ?: 0L
                it.likesCount = stream?.likesCount ?: 0
                it.dislikesCount = stream?.dislikesCount ?: 0
            }
        } }
        streamAdapter?.updateStreamStats(stream)
    }

}
