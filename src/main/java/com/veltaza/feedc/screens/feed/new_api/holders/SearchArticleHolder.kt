/*
 * Shows a post as a search result. It reuses PostHolder's binding, then hides the options and
 * bookmark controls and changes the title and body colors. highlightResultWord works on the text
 * already in those views, so it must be called after bind to mark the query word.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.highlightPart
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener

class SearchArticleHolder (
    private val context: Context,
    view: View,
    private val onAttachmentClickListener: OnFeedAttachmentClickListener?,
    private val onPostClickListener: OnPostClickListener?,
    private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : PostHolder(context, view, onAttachmentClickListener, onPostClickListener, attachmentsViewPool) {

    override fun bind(post: PostModel?) {
        super.bind(post)
        optionsView?.gone()
        bookmarkIconView?.gone()
        postTitleView?.setTextColor(resources.getColor(R.color.textDarkGray))
        postTextView?.setTextColor(resources.getColor(R.color.textNotActive))
    }

    fun highlightResultWord(word: String?) {
        // A null or empty word leaves the text unchanged; this check is also what keeps word!!
        // below non-null.
        if (word.isNullOrEmpty().not()) {
            // Title and body are handled the same way: each reads its own current text and writes
            // the highlighted result back.
            postTitleView?.let { tag ->
                tag.setTextAsync(tag.text?.highlightPart(context, word!!,
                    R.color.textMain,
                    R.font.helvetica_neue, 1))
            }
            postTextView?.let { tag ->
                tag.setTextAsync(tag.text?.highlightPart(context, word!!,
                    R.color.textMain,
                    R.font.helvetica_neue, 1))
            }
        }
    }
}
