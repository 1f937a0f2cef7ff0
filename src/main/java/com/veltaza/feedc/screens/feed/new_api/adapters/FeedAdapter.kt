/*
 * Extends the shared feed adapter with two insertion features: it asks for a poll widget or a
 * trending-hashtag widget once the list grows past their target slots, and it splices a block of
 * trending posts under a weather header. pollWidgetPosition and trendingHashtagsWidgetPosition are
 * state shared with the base adapter. clear resets them, and addTrendingPosts shifts them by the
 * number of cells it inserts. Every insertion goes through addFeedCells, which checks for the
 * widget callbacks after the base insert.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.WeatherWidgetModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnHashtagsGroupClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPollWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostingWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnStreamGroupClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnWeatherWidgetClickListener

class FeedAdapter(private val context: Context,
                  private var onPostClickListener: OnPostClickListener?,
                  private var onFeedAttachmentClickListener: OnFeedAttachmentClickListener?,
                  private var onPostingWidgetClickListener: OnPostingWidgetClickListener? = null,
                  private var onStreamWidgetClickListener: OnStreamGroupClickListener? = null,
                  private var onHashtagsGroupClickListener: OnHashtagsGroupClickListener? = null,
                  private var onPollWidgetClickListener: OnPollWidgetClickListener? = null,
                  private var onWeatherWidgetClickListener: OnWeatherWidgetClickListener? = null,
                  private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()) : BaseFeedAdapter(context, onPostClickListener, onFeedAttachmentClickListener, onPostingWidgetClickListener,
        onStreamWidgetClickListener, onHashtagsGroupClickListener, onPollWidgetClickListener, onWeatherWidgetClickListener, attachmentsViewPool) {

    /**
     * The owner sets these callbacks. Each one can fire on every addFeedCells call until a cell of
     * its widget type is present in feeds.
     */
    var getPollWidgetCallback: (() -> Unit)? = null
    var getHashtagWidgetCallback: (() -> Unit)? = null

    /**
     * Example: pollWidgetPosition is 8, and an insert grows feeds to 12 cells with no POLL_WIDGET
     * cell. Since 12 > 8, getPollWidgetCallback runs.
     */
    override fun addFeedCells(cells: List<FeedCell>, startPosition: Int) {
        super.addFeedCells(cells, startPosition)

        val isHasPollWidgetInList = feeds.find { it.type == FeedCellType.POLL_WIDGET } != null
        val isHasHashtagWidgetInList = feeds.find { it.type == FeedCellType.HASHTAG_GROUP } != null

        if (!isHasPollWidgetInList) {
            val pos = feeds.size
            // A negative slot turns the request off. The list must be longer than the slot so the
            // widget has existing cells to sit among.
            if (pollWidgetPosition >= 0 && pos > pollWidgetPosition) {
                getPollWidgetCallback?.invoke()
            }
        }

        if (!isHasHashtagWidgetInList) {
            val pos = feeds.size
            if (trendingHashtagsWidgetPosition >= 0 && pos > trendingHashtagsWidgetPosition) {
                getHashtagWidgetCallback?.invoke()
            }
        }
    }

    override fun clear() {
        super.clear()
        // After the base clear, both widget slots go back to their starting indices, 8 and 5.
        pollWidgetPosition = 8
        trendingHashtagsWidgetPosition = 5
    }

    /**
     * Does nothing for an empty list. Otherwise it builds a WEATHER header cell titled from
     * K.string.happeningNowIn, with the place name as subtitle, followed by one POST cell per
     * post.
     */
    fun addTrendingPosts(posts: List<PostModel>, type: FeedType, placeName: String,
                         weatherModel: WeatherWidgetModel?) {
        if (posts.isNotEmpty()) {
            val newFeedCells = mutableListOf<FeedCell>()
            val trendingPostsCell = FeedCell().apply {
                this.type = FeedCellType.WEATHER
                this.marginTopDp = 4f
                this.marginBottomDp = 1f
                this.title = K.string.happeningNowIn()
                this.weatherWidgetModel = weatherModel
                this.useMyCurrentLocation = false
                this.subtitle = placeName
            }

            newFeedCells.add(trendingPostsCell)

            val newPostFeedCells = posts.map { newPost ->
                FeedCell().apply {
                    this.type = FeedCellType.POST
                    this.post = newPost
                }
            }

            newFeedCells.addAll(newPostFeedCells)

            // For non-CITY feeds, the block goes right before the first LABEL cell. If there is no
            // LABEL cell, the method returns without inserting anything or shifting the widget
            // slots. CITY feeds insert at index 1, after the first cell.
            if (type != FeedType.CITY) {
                val lastCurrentPostPosition = feeds.indexOfFirst { it.type == FeedCellType.LABEL }
                if (lastCurrentPostPosition > -1) {
                    addFeedCells(newFeedCells, lastCurrentPostPosition)
                } else {
                    return
                }
            } else {
                addFeedCells(newFeedCells, 1)
            }

            // The shift happens after addFeedCells, so the callback check above used the old
            // slots. Example: 3 posts plus the header move pollWidgetPosition from 8 to 12.
            pollWidgetPosition += newFeedCells.size
            trendingHashtagsWidgetPosition += newFeedCells.size
        }
    }
}
