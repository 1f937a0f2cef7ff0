/*
 * Extends PostHolder for drafts. It adds a "last edited" line and lays out title and body within a
 * shared line budget from getTitleLinesCount. In the big layout the body always gets one line.
 * Otherwise the title is measured with StaticLayout at a computed width: spare lines go to the
 * body in postTextView, and if none are left the body moves to post_text_2.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.utils.DateUtils

class DraftPostHolder(
    private val context: Context,
    view: View,
    private val onAttachmentClickListener: OnFeedAttachmentClickListener?,
    private val onPostClickListener: OnPostClickListener?,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : PostHolder(
    context,
    view,
    onAttachmentClickListener,
    onPostClickListener,
    attachmentsViewPool
) {
    /**
     * Holds the body when the title uses up the whole line budget. It stays null if the layout has
     * no post_text_2.
     */
    var postTextContinueView: AppCompatTextView? = null
    var lastEditPostTextView: AppCompatTextView? = null

    init {
        postTextContinueView = itemView.findViewById(R.id.post_text_2)
        lastEditPostTextView = itemView.findViewById(R.id.post_edit_date_text)
    }

    override fun bind(post: PostModel?) {
        super.bind(post)
        // Left empty when the draft has no last change date.
        lastEditPostTextView?.setTextAsync("")
        // A present date is shown as relative time inside the lastEditedDate string.
        post?.lastChangeDate?.let { lastEditDate ->
            lastEditPostTextView?.setTextAsync(
                K.string.lastEditedDate(
                    DateUtils.getRelativeTime(lastEditDate),
                )
            )
        }
    }

    override fun initText(post: PostModel?) {
        // Line height becomes 1.5 times the text size, truncated. For example, 15px text gives a
        // 22px line height.
        postTitleView?.let { TextViewCompat.setLineHeight(it, (it.textSize * 1.5F).toInt()) }
        postTextView?.let { TextViewCompat.setLineHeight(it, (it.textSize * 1.5F).toInt()) }
        val linesCount = getTitleLinesCount(post)
        postTitleView?.maxLines = linesCount

        // A null or empty title falls back to the untitledStory text.
        val title = if (post?.title.isNullOrEmpty()) {
            K.string.untitledStory()
        } else {
            post?.title ?: ""
        }
        val body = post?.postFormatText ?: ""

        /**In the big layout the post's text always gets a single line, whatever the title takes**/
        if (isBig) {
            postTitleView?.setTextAsync(title)
            postTextView?.maxLines = 1

            if (body.isNotEmpty()) {
                postTextView?.visible()
                postTextView?.setTextAsync(body)
            } else {
                postTextView?.gone()
            }
        } else {
            // This mirrors the compact layout width for measuring. At density 3 on a 1080px
            // screen, the image is (1080 - 192) / 3 = 296px, 344px with its margin, which leaves
            // 1080 - 144 - 344 = 592px for the title.
            val imageWidth = ((getScreenWidth() - resources.dp2px(64f)) / 3f).toInt()
            val imageWithMarginWidth = imageWidth + resources.dp2px(16f)
            val textViewWidth = getScreenWidth() - resources.dp2px(48f) - imageWithMarginWidth
            // Only the wrapped line count is used. Spacing multiplier and extra are 0 and padding
            // is included.
            val companyLineCount =
                StaticLayout(
                    title,
                    postTitleView?.paint,
                    textViewWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    true
                )
                    .lineCount

            postTitleView?.setTextAsync(title)
            // With a budget of 4 and a title on 1 line, the body gets maxLines 3. A title filling
            // 4 or more lines hides postTextView and sends the body, unlimited here, to
            // postTextContinueView.
            if (companyLineCount < linesCount) {
                postTextContinueView?.gone()
                if (body.isNotEmpty()) {
                    postTextView?.visible()
                    postTextView?.maxLines = linesCount - companyLineCount
                    postTextView?.setTextAsync(body)
                } else {
                    postTextView?.gone()
                }
            } else {
                postTextView?.gone()
                if (body.isNotEmpty()) {
                    postTextContinueView?.visible()
                    postTextContinueView?.setTextAsync(body)
                } else {
                    postTextContinueView?.gone()
                }
            }
        }
    }
}
