/*
 * Builds draft post rows for a feed list by reusing the shared feed adapter and swapping in draft
 * layouts for two view types. Only holder creation is overridden here; any other view type falls
 * through to BaseFeedAdapter.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.holders.DraftPostHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener

class DraftListAdapter(private val context: Context,
                       private val onPostClickListener: OnPostClickListener?,
                       private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()) : BaseFeedAdapter(context, onPostClickListener, attachmentsViewPool = attachmentsViewPool) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // -13 and -14 are the draft view types (small horizontal and vertical)
        return when(viewType) {
            // Both draft holders pass null as the third argument and share attachmentsViewPool, so
            // attachment rows can be recycled across holders. The two cases differ only in their
            // layout.
            FEED_HORIZONTAL -> DraftPostHolder(
                    context,
                    inflateViewByID(R.layout.item_feed_draft_small_horizontal, parent),
                    null,
                    onPostClickListener,
                    attachmentsViewPool
            )

            FEED_VERTICAL -> DraftPostHolder(
                    context,
                    inflateViewByID(R.layout.item_feed_draft_vertical, parent),
                    null,
                    onPostClickListener,
                    attachmentsViewPool
            )

            else -> {
                // Any view type other than these two gets the base adapter's holder, so drafts
                // mixed with other cell types still render.
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }
}
