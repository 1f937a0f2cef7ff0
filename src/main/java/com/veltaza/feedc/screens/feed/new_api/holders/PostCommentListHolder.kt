/*
 * Shows a discussion section with a header and a vertical comment list backed by
 * NewCommentAdapter. Construction builds the list and adapter once, sets the header to a generic
 * discussion label and hides the sort controls. Then bind replaces the adapter's comments and
 * updateCommentCount rewrites the header with a formatted count. The holder is also the attachment
 * listener for its comments and forwards media clicks to the comment listener.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.commentsLingvo
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.comments.adapter.NewCommentAdapter
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener

class PostCommentListHolder(view: View, private val context: Context, private val onCommentClickListener: OnCommentClickListener?, private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()) : BaseViewHolder(view), OnFeedAttachmentClickListener {

    /**
     * Assigned in initCommentList during init; other code reaches it through safe calls.
     */
    var commentAdapter: NewCommentAdapter? = null

    private val post_discussion_title: AppCompatTextView?
        get() = containerView.findViewById(R.id.post_discussion_title)
    private val post_view_sort_text: AppCompatTextView?
        get() = containerView.findViewById(R.id.post_view_sort_text)
    private val sorting_badge: ImageView?
        get() = containerView.findViewById(R.id.sorting_badge)
    private val comments: RecyclerView?
        get() = containerView.findViewById(R.id.comments)

    init {
        initCommentList()
        post_discussion_title?.setTextAsync(K.string.discussion())
        post_view_sort_text?.setTextAsync(K.string.sort())
        // The sort label and badge are hidden at construction, and no code in this holder shows
        // them again.
        post_view_sort_text?.invisible()
        sorting_badge?.invisible()
    }

    fun bind(cell: FeedCell) {
        // The adapter's whole comment list is replaced with the cell's list.
        this.commentAdapter?.setAll(cell.commentList)
    }

    private fun initCommentList() {
        comments?.layoutManager = LinearLayoutManager(context)
        comments?.setSpaceBetweenItems(24f, 0f, 24f, 0f)

        // Passing this makes the holder receive attachment clicks; the last lambda asks the
        // comment listener for a fresh comment count.
        commentAdapter = NewCommentAdapter(context, this, onCommentClickListener, attachmentsViewPool, {
            onCommentClickListener?.requestCommentCount()
        })

        // Stable IDs are turned off, so the adapter does not need to give each comment a fixed
        // item ID.
        commentAdapter?.setHasStableIds(false)
        comments?.adapter = commentAdapter
    }

    /**
     * The lint suppression covers capitalize(), which uses the default locale.
     */
    @SuppressLint("DefaultLocale")
    fun updateCommentCount(count: Int) {
        // The number is formatted by bigNumberFormat and followed by the word form that
        // commentsLingvo picks for the same count, capitalized.
        post_discussion_title?.setTextAsync("${count.bigNumberFormat()} ${count.commentsLingvo().capitalize()}")
    }

    override fun onFeedMediaAttachmentClicked(mediaList: List<PostLink>, position: Int, postID: String?, itemView: View?) {
        // The post ID is dropped and position is not forwarded; only the media list and the
        // clicked view reach the comment listener.
        onCommentClickListener?.onCommentMediaClicked(mediaList,position,itemView)
    }

    /**
     * Requests for more attachments are ignored in the comment list.
     */
    override fun onFeedMoreAttachmentClicked(postID: String?) {
    }
}
