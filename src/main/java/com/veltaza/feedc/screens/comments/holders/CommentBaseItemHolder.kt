package com.veltaza.feedc.screens.comments.holders

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.*
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.media.PostLinksAdapter
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.ui.LongClickLinkMovementMethod
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager
import com.veltaza.feedc.utils.view.ArrowView
import com.joooonho.SelectableRoundedImageView
import java.util.Locale

abstract class CommentBaseItemHolder(private var context: Context,
                                     containerView: View,
                                     private var onCommentClickListener: OnCommentClickListener?,
                                     private var onAttachmentClickListener: OnFeedAttachmentClickListener?,
                                     private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : CommentBaseHolder(containerView) {
    /**
     * Pixel width used to measure collapsed comment text.
     */
    abstract val commentTextWidth: Int

    private var comment: Comment? = null
    protected var mediaAdapter: PostLinksAdapter? = null

    //BackGrounds
    protected var resources: Resources = context.resources
    /**
     * Both states are transparent here. Subclasses may replace them before iniLikes runs.
     */
    protected var defaultDrawableState: Drawable? = resources.getDrawableByID(android.R.color.transparent)
    protected var selectedDrawableState: Drawable? = resources.getDrawableByID(android.R.color.transparent)
    protected var defaultImageColorResID = R.color.textMain
    protected var selectedImageColorResID = R.color.green

    private val rivAvatar: SelectableRoundedImageView? = containerView.findViewById(R.id.iv_user_picture)
    private val tvCommentText: AppCompatTextView? = containerView.findViewById(R.id.comment_text)
    protected val rvCommentMedia: RecyclerView? = containerView.findViewById(R.id.comment_media)

    private val tvTime: AppCompatTextView? = containerView.findViewById(R.id.time)
    private val tvUserName: AppCompatTextView? = containerView.findViewById(R.id.tv_user_name)
    private val tvReply: AppCompatTextView? = containerView.findViewById(R.id.comment_reply)

    private val llLike: LinearLayout? = containerView.findViewById(R.id.ll_like)
    private val ivLike: ImageView? = containerView.findViewById(R.id.iv_like)
    private val tvLikeCount: AppCompatTextView? = containerView.findViewById(R.id.comment_like_count)

    /**
     * Either id may be present in the layout.
     */
    private val arrowView: ArrowView? = containerView.findViewById(R.id.arrow_expand) ?: containerView.findViewById(R.id.arrow_collapse)

    init {
        // Attachment rows come from this pool. Passing one pool to several holders lets them reuse
        // each other's views, while the default gives each holder its own.
        rvCommentMedia?.setRecycledViewPool(attachmentsViewPool)
    }

    private fun initCommentText(comment: Comment?) {
        // The translation is shown only while isTranslated is set. A null or empty result hides
        // the text view.
        val commentText = if (comment?.isTranslated == true) comment.translatedText else comment?.text
        if (!commentText.isNullOrEmpty()) {
            tvCommentText?.visible()
            // A transparent highlight keeps tapped spans from being tinted.
            tvCommentText?.setHighlightColor(Color.TRANSPARENT)
            val text = commentText!!.highLightSocialTags(context, { content -> onCommentClickListener?.onCommentHashtagClicked(content) },
                userTagClickListener = { content -> onCommentClickListener?.onCommentUsertagClicked(content?.toLong()) },
                placeTagClickListener = { content -> onCommentClickListener?.onCommentPlaceTagClicked(content) },
                linkClickListener = { content -> onCommentClickListener?.onCommentLinkClicked(content, content) },
                hashTagLongClickListener = { onLongClick(tvCommentText) },
                userTagLongClickListener = { onLongClick(tvCommentText) },
                placeTagLongClickListener = { onLongClick(tvCommentText) },
                linkLongClickListener = { onLongClick(tvCommentText) },
                otherTextLongClickListener = { onLongClick(tvCommentText) })
            tvCommentText?.setTextAsync(text)
            // Without this movement method the spans get neither clicks nor long clicks.
            tvCommentText?.movementMethod = LongClickLinkMovementMethod.getInstance()
        } else tvCommentText?.gone()
        initTranslation(comment)
    }

    private fun setCommentText(comment: Comment?, seeMore: CharSequence?) {
        val commentText = if (comment?.isTranslated == true) comment.translatedText else comment?.text
        var text = commentText?.highLightSocialTags(context, { content -> onCommentClickListener?.onCommentHashtagClicked(content) },
                otherTextClickListener = null,
                userTagClickListener = { content -> onCommentClickListener?.onCommentUsertagClicked(content?.toLong()) },
                placeTagClickListener = { content -> onCommentClickListener?.onCommentPlaceTagClicked(content) },
                linkClickListener = { content -> onCommentClickListener?.onCommentLinkClicked(content, content) },
                hashTagLongClickListener = { onLongClick(tvCommentText) },
                userTagLongClickListener = { onLongClick(tvCommentText) },
                placeTagLongClickListener = { onLongClick(tvCommentText) },
                linkLongClickListener = { onLongClick(tvCommentText) },
                otherTextLongClickListener = { onLongClick(tvCommentText) })
        // Collapsed comments are cut after five lines and end with the "see more" text
        if (comment?.isExpanded != true) {
            val textPaint = tvCommentText?.paint
            // The measurement assumes commentTextWidth equals the pixel width the text view really
            // gets. Otherwise the cut lands on the wrong line.
            val staticLayout = StaticLayout(text ?: "", textPaint, commentTextWidth, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, true)
            if (staticLayout.lineCount > 5) {
                // getLineVisibleEnd(4) is the end of the fifth line. Cutting seeMore.length
                // characters off it makes room for the suffix, e.g. end 300 with a 12-character
                // suffix keeps 288 characters. When end is no longer than the suffix, the whole
                // prefix is kept.
                val end = staticLayout.getLineVisibleEnd(4)
                // seeMore must be non-null whenever a collapsed comment runs past five lines.
                if (end > seeMore!!.length)
                    text = TextUtils.concat(text?.subSequence(0, end - seeMore.length) ?: "", seeMore)
                else
                    text = TextUtils.concat(text?.subSequence(0, end) ?: "", seeMore)
            }
        }
        tvCommentText?.setText(text ?: "", TextView.BufferType.SPANNABLE)
    }

    private fun initTranslation(comment: Comment?) {
        // The translate button is hidden on every bind.
        containerView.findViewById<AppCompatTextView>(R.id.comment_translate_button)?.gone()
    }

    private fun showOriginalText(comment: Comment?) {
        comment?.isTranslated = false
        initCommentText(comment)
    }

    private fun translateText(comment: Comment?) {
        // A translation is requested from the listener only when none is cached. Otherwise it
        // toggles locally without a request.
        if (comment?.translatedText.isNullOrEmpty()) {
            onCommentClickListener?.onCommentTranslateClicked(comment)
        } else {
            comment?.isTranslated = true
            initCommentText(comment)
        }
    }

    private fun initCommentMedia(comment: Comment?) {
        if (comment?.links.isNullOrEmpty()) {
            rvCommentMedia?.gone()
            mediaAdapter = null
        } else {
            rvCommentMedia?.let { rvCommentMedia ->
                rvCommentMedia.visible()
                // Spans are out of 30 columns: one item fills the width at 30x18, two items sit
                // side by side at 15x18, and with three or more the first is 20x20 and the rest
                // 10x10. itemCount is read when the lookup runs, so it follows the adapter
                // assigned below.
                val supplier = { spanIndex: Int ->
                    if (rvCommentMedia.adapter?.itemCount == 1) SpanSize(30, 18)
                    else if (rvCommentMedia.adapter?.itemCount == 2) SpanSize(15, 18)
                    else if (spanIndex == 0) SpanSize(20, 20) else SpanSize(10, 10)
                }
                val layoutManager = NonScrollbaleSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 30).apply {
                    spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup(supplier)
                }
                rvCommentMedia.layoutManager = layoutManager
                mediaAdapter = PostLinksAdapter(rvCommentMedia.context, AttachmentParentScreen.COMMENTS, onAttachmentClickListener, 6, rvCommentMedia.resources.dp2px(8f))
                rvCommentMedia.adapter = mediaAdapter
            }
            if (comment?.links.isNullOrEmpty()) rvCommentMedia?.gone()
            else mediaAdapter?.setAttachments(comment?.links ?: arrayListOf())
            rvCommentMedia?.setSpaceBetweenItems(2f, 2f, 2f, 2f,false)
            resizeAttachmentList()
        }
    }

    open fun resizeAttachmentList() {
        val attachmentsCount = mediaAdapter?.itemCount ?: 0
        // Width is the screen minus 96 dp.
        val attachmentsSize = screenWidth - resources.dp2px(96f)
        if (attachmentsCount > 0) {
            rvCommentMedia?.setWidthPX(attachmentsSize)
            if (attachmentsCount > 3) rvCommentMedia?.setHeightPX(attachmentsSize)
            else {
                // Heights match the span grid. 18 rows of 30 give 0.6, and 20 rows give 2/3. Four
                // or more items fill 30 rows, so the list is square. With 900 px of width, one or
                // two items get 540 px and three get 600 px.
                val rateHeight = if (attachmentsCount < 3) 0.60f else 0.66666666666f
                rvCommentMedia?.setHeightPX((attachmentsSize * rateHeight).toInt())
            }
        } else {
            // With no attachments the list takes no height.
            rvCommentMedia?.setHeightPX(0)
        }
    }

    private fun initHeaderText(comment: Comment?) {
        val userName = comment?.user?.displayName
        comment?.createDate?.let {
            val timeOfCreation = (" \u00b7 " + DateUtils.getRelativeTime(it))
                    .highlight(context, R.color.textNotActive, R.font.helvetica_neue)?.scale(0.8f)
            tvTime?.setTextAsync(timeOfCreation)
        }
        tvUserName?.setTextAsync(
                userName
        )
        if (comment?.user != null) {
            tvUserName?.verifyUser(comment.user?.isVerified == true, comment.user?.isPopular == true, comment.user?.isRss == true)
        }
    }


    private fun iniLikes(comment: Comment?) {
        tvLikeCount?.setTextAsync("${comment?.upVoteCount?.bigNumberFormat()} ${comment?.upVoteCount?.votesLingvo()}")
        if (comment?.isUpvoted == true) {
            llLike?.background = selectedDrawableState
            ivLike?.setImageColorResId(selectedImageColorResID)
            tvLikeCount?.setTextColor(resources.getColor(selectedImageColorResID))
        } else {
            llLike?.background = defaultDrawableState
            ivLike?.setImageColorResId(defaultImageColorResID)
            tvLikeCount?.setTextColor(resources.getColor(defaultImageColorResID))
        }
    }

    private fun handleLike(comment: Comment?) {
        // Offline users get the unauthorized popup, and neither the count nor the listener is
        // touched.
        if (!SharedPreferenceManager.isOnline()) {
            (context as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
            return
        }
        if (comment?.isUpvoted == true) {
            // The local state and count change before the listener is told, so the UI does not
            // wait for it.
            removeLike(comment)
            onCommentClickListener?.onCommentUnVoteClicked(comment)
        } else {
            like(comment)
            onCommentClickListener?.onCommentVoteClicked(comment, "like")
        }
    }

    private fun like(comment: Comment?) {
        // The count only rises when the comment was explicitly not upvoted, so repeated calls add
        // at most one.
        if (comment?.isUpvoted == false) comment.upVoteCount = comment.upVoteCount + 1
        comment?.isUpvoted = true
        iniLikes(comment)
    }

    private fun removeLike(comment: Comment?) {
        // The decrement is unconditional. handleLike calls this only for upvoted comments.
        if (comment != null) comment.upVoteCount = comment.upVoteCount - 1
        comment?.isUpvoted = false
        iniLikes(comment)
    }

    override fun bind(item: CommentCell) {
        comment = item.comment

        ImageUtils.loadAvatar(rivAvatar, comment?.user?.photoUrl)

        initCommentText(comment)
        initCommentMedia(comment)
        iniLikes(comment)
        initHeaderText(comment)

        tvReply?.setTextAsync(K.string.reply().lowercase(Locale.getDefault()).capitalize())

        itemView.setOnLongClickListener(this)
        // The handlers read the comment field when clicked, so they act on the most recently bound
        // comment.
        rivAvatar?.setOnClickListener { onCommentClickListener?.onCommentAvatarClicked(comment?.user) }
        tvUserName?.setOnClickListener { onCommentClickListener?.onCommentUserNameClicked(comment?.user) }
        tvReply?.setOnClickListener { onCommentClickListener?.onCommentReplyClicked(comment) }
        containerView.findViewById<FrameLayout>(R.id.like_button)?.setOnClickListener { handleLike(comment) }
    }


    override fun onLongClick(v: View?): Boolean {
        // Span long clicks pass the text view, so they open the same options as a long press on
        // the row.
        if (v == itemView || v == tvCommentText) {
            onCommentClickListener?.onCommentOptionsClicked(comment, adapterPosition)
        }
        // The long press is consumed even when it comes from another view.
        return true
    }
}
