/*
 * Drives the like, share and comment-entry bar shown under a feed post. The constructor wires the
 * comment field once. bind stores the cell's post and redraws the like and share controls from it.
 * A like tap changes the PostModel in place, reports the new vote state to the listener, and then
 * calls initLikes again so the count, icon tint and handler match the edited model. The same
 * PostModel object is therefore shared between this holder and anything else that holds it.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.listeners.OnCommentWidgetClickListener
import com.veltaza.feedc.utils.mentions.MentionsEditText

class PostCommentWidgetHolder(view: View,
                              private val context: Context,
                              private val onCommentWidgetClickListener: OnCommentWidgetClickListener?) : BaseViewHolder(view) {

    private val resources = context.resources
    var post: PostModel? = null

    init {
        // The comment field's hint and click handler are set once per holder, not on each bind,
        // and the click only forwards to the listener.
        with(containerView) {
            (containerView.findViewById(R.id.post_view_comment_scrollable) as? MentionsEditText)?.hint =
                K.string.writeAComment()
            (containerView.findViewById(R.id.post_view_comment_scrollable) as? MentionsEditText)?.setOnClickListener {
                onCommentWidgetClickListener?.onCommentWidgetClicked()
            }
        }
    }

    fun bind(cell: FeedCell) {
        this.post = cell.post

        initLikes(cell.post)
        initShares(cell.post)
    }

    fun initShares(post: PostModel?) {
        // A null post, or a count of zero or less, leaves the counter blank instead of showing 0.
        if ((post?.shareCount ?: 0) > 0) {
            containerView.findViewById<TextView>(R.id.share_count_scrollable)?.text =
                post?.shareCount?.bigNumberFormat()
        } else {
            containerView.findViewById<TextView>(R.id.share_count_scrollable)?.text = ""
        }
        // The handler is set again on every call so it captures the post passed in now, not one
        // from an earlier bind.
        containerView.findViewById<FrameLayout>(R.id.share_button_scrollable)?.setOnClickListener {
            onCommentWidgetClickListener?.onCommentWidgetShareClicked(post)
        }
    }

    fun initLikes(post: PostModel?) {
        if ((post?.upvoteCount ?: 0) > 0) {
            containerView.findViewById<TextView>(R.id.like_count_scrollable)?.text =
                post?.upvoteCount?.bigNumberFormat()
        } else {
            containerView.findViewById<TextView>(R.id.like_count_scrollable)?.text = ""
        }
        when {
            // Green marks a post the user has upvoted; any other case, including a null post, gets
            // the default color.
            post?.isUpvoted == true -> {
                containerView.findViewById<ImageView>(R.id.ic_like_scrollable)?.setImageColorResId(R.color.green)
                containerView.findViewById<TextView>(R.id.like_count_scrollable)?.setTextColor(resources.getColor(R.color.green))
            }
            else -> {
                containerView.findViewById<ImageView>(R.id.ic_like_scrollable)?.setImageColorResId(R.color.videoGalleryTextMain)
                containerView.findViewById<TextView>(R.id.like_count_scrollable)?.setTextColor(resources.getColor(R.color.videoGalleryTextMain))
            }
        }
        containerView.findViewById<LinearLayout>(R.id.like_scrollable)?.setOnClickListener {
            // When SharedPreferenceManager.isOnline() is false, nothing changes, and a popup is
            // shown only if the context is a BaseActivity.
            if (!SharedPreferenceManager.isOnline()) {
                (context as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
                return@setOnClickListener
            }
            // The vote is toggled locally before the listener is notified. With count 5 and
            // isUpvoted true, a tap gives 4 and false and reports false; with isUpvoted false, it
            // gives 6 and true and reports true. A null post is left as it is, but the listener
            // still receives null and true.
            val voteChange = when {
                post?.isUpvoted == true -> {
                    post.upvoteCount -= 1
                    post.isUpvoted = false
                    false
                }
                else -> {
                    post?.upvoteCount = post?.upvoteCount?.plus(1) ?: 0
                    post?.isUpvoted = true
                    true
                }
            }
            onCommentWidgetClickListener?.onCommentWidgetVoteClicked(post, voteChange)
            initLikes(post)
        }
    }
}
