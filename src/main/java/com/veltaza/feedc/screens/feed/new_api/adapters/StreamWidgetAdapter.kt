/*
 * Feeds a RecyclerView with stream widget models and maps each model type to one of three cards: a
 * create card, an empty/explore card or a playable stream card. Models live in `models` and change
 * through add, setAll, clear or updateStreamStats, and clicks go to the optional listener.
 * Playback is coordinated through activeStreamHolder. When scrolling comes to rest, the first
 * completely visible StreamHolder becomes active, the other visible stream holders are released,
 * and the active one is asked to play.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamWidgetModel
import com.veltaza.feedc.models.enums.StreamWidgetModelType
import com.veltaza.feedc.screens.feed.new_api.holders.CreateStreamsHolder
import com.veltaza.feedc.screens.feed.new_api.holders.EmptyStreamsHolder
import com.veltaza.feedc.screens.feed.new_api.holders.StreamHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnStreamGroupClickListener

class StreamWidgetAdapter(
    private val context: Context,
    private var onStreamGroupClickListener: OnStreamGroupClickListener?
) : HoldersAdapter<BaseViewHolder>(context) {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; each model
     * type maps to exactly one of them.
     */
    companion object {
        const val STREAM = -1
        const val CREATE = -2
        const val EMPTY = -3
    }

    /**
     * Positions index into this list, and updateStreamStats mutates its stream objects in place.
     */
    private var models: MutableList<StreamWidgetModel> = mutableListOf()

    /**
     * The stream holder allowed to play. Only the scroll listener sets it, tryToPlayStreams reads
     * it, and it is null when the settled first item is not a stream card.
     */
    var activeStreamHolder: StreamHolder? = null

    /**
     * The id is the model's hashCode widened to Long, so models with equal hash codes share an id;
     * RecyclerView uses it only when stable ids are enabled.
     */
    override fun getItemId(position: Int): Long {
        val model = models[position]

        return model.hashCode().toLong()
    }

    fun add(model: StreamWidgetModel) {
        models.add(model)
        // itemCount already counts the new model, so this is its index: with 3 models, adding one
        // notifies position 3.
        notifyItemInserted(itemCount - 1)
    }

    fun clear() {
        models.clear()
        notifyDataSetChanged()
    }

    fun setAll(dataList: List<StreamWidgetModel>) {
        models.clear()
        models.addAll(dataList)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val model = models[position]

        // START_STREAM gets the create card, and EMPTY and EXPLORE_STREAM share the empty card.
        // Every other type, including STREAM, becomes a playable stream card.
        return when (model.type) {
            StreamWidgetModelType.START_STREAM -> CREATE
            StreamWidgetModelType.EMPTY, StreamWidgetModelType.EXPLORE_STREAM -> EMPTY
            else -> STREAM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder

        when (viewType) {
            EMPTY -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_stream_widget_empty,
                    parent,
                    false
                )

                holder = EmptyStreamsHolder(context, view)
                // Empty and stream cards are the screen width minus 48dp, e.g. 1080 - 144 = 936px
                // at density 3; the create card keeps its layout width.
                holder.itemView.setWidthPX(getScreenWidth() - context.resources.dp2px(48f))
                holder.itemView.setOnClickListener {
                    onStreamGroupClickListener?.onExploreLivesClicked()
                }
            }

            CREATE -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.item_stream_widget_create, parent, false)

                holder = CreateStreamsHolder(context, view)
                holder.itemView.setOnClickListener {
                    onStreamGroupClickListener?.onGoLiveClicked()
                }
            }

            else -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_stream_widget_item,
                    parent,
                    false
                )

                holder = StreamHolder(context, view)
                holder.itemView.setWidthPX(getScreenWidth() - context.resources.dp2px(48f))
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        return models.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        when (holder) {
            is EmptyStreamsHolder -> {
                holder.bind(models[position])
            }
            is CreateStreamsHolder -> {
                holder.bind(models[position])
            }
            is StreamHolder -> {
                val stream = models[position].stream

                holder.bind(stream)
                // The listener is reset on every bind so it captures this position's stream, and a
                // null stream makes the click do nothing. The list of non-null streams is built at
                // click time.
                holder.itemView.setOnClickListener {
                    stream?.let {
                        onStreamGroupClickListener?.onStreamClicked(
                            it,
                            models.mapNotNull { model -> model.stream })
                    }
                }
            }
        }

        // Only the first item gets 24 as its first margin argument, and only the last gets 24 as
        // its third. A single item matches position 0 first, so it gets the first-item margins.
        when (position) {
            0 -> {
                setItemViewMargins(holder.itemView, 24f, 8f, 8f, 16f)
            }
            itemCount - 1 -> {
                setItemViewMargins(holder.itemView, 0f, 8f, 24f, 16f)
            }
            else -> {
                setItemViewMargins(holder.itemView, 0f, 8f, 8f, 16f)
            }
        }
    }

    /**
     * Patches both bound holders and models, so the new counts survive a rebind. A null argument
     * matches entries whose stream id is null, and those models get counts of 0.
     */
    fun updateStreamStats(stream: Stream?) {
        holders
            .filterIsInstance<StreamHolder>()
            .filter { it.stream?.id == stream?.id }
            .forEach { holder ->
                holder.updateStreamStats(stream)
            }

        models.forEach {
            if (it.type == StreamWidgetModelType.STREAM) {
                val streamToUpdate = it.stream

                if (streamToUpdate?.id == stream?.id) {
                    streamToUpdate?.apply {
                        viewsCount = stream?.viewsCount ?: 0L
                        likesCount = stream?.likesCount ?: 0
                        dislikesCount = stream?.dislikesCount ?: 0
                    }
                }
            }
        }
    }

    /**
     * Leaves activeStreamHolder set, so tryToPlayStreams can resume the same holder afterwards.
     */
    fun stopStreams() {
        holders
            .filterIsInstance<StreamHolder>()
            .forEach {
                it.releasePlayback()
            }
    }

    fun tryToPlayStreams() {
        activeStreamHolder?.tryToPlay()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val layoutManager = recyclerView.layoutManager
        val linearLayoutManager = layoutManager as? LinearLayoutManager

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // The candidate is the holder at the first completely visible position,
                        // and -1 stands in when the layout manager is not linear. A holder that is
                        // not a StreamHolder, such as the create card, yields null.
                        val currentHolder = recyclerView.findViewHolderForAdapterPosition(
                            linearLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
                        ) as? StreamHolder

                        // A settled list showing the same first holder changes nothing, so a
                        // playing stream is not restarted.
                        if (currentHolder != activeStreamHolder) {
                            activeStreamHolder = currentHolder

                            // Others are released before the active one plays, so one stream at
                            // most is started; a null active holder releases every visible stream.
                            visibleHolders
                                .filterIsInstance<StreamHolder>()
                                .filter { it != activeStreamHolder }
                                .forEach {
                                    it.releasePlayback()
                                }

                            activeStreamHolder?.tryToPlay()
                        }
                    }
                }
            }
        })
    }
}
