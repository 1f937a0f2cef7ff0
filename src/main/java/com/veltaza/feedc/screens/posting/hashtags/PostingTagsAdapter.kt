/*
 * Shows hashtag mentions in a RecyclerView, choosing the dark or light row layout from the theme
 * given at construction. Callers change the in-memory list through addAll, addToTop, removeByTagID
 * and clear, and each of these redraws the whole list. contains lets a caller check an id before
 * adding. Tapping a row passes that row's mention to the optional callback, and a null callback
 * makes taps do nothing.
 */
package com.veltaza.feedc.screens.posting.hashtags

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.postsLingvo
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.enums.Theme

class PostingTagsAdapter(
    private val context: Context,
    private val theme: Theme,
    private val onTagClickFunc: ((tag: HashtagMention) -> Unit)?
) : BaseRecyclerAdapter<PostingTagsAdapter.PostingTagsHolder>(context) {

    private val tags: ArrayList<HashtagMention> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostingTagsHolder {
        return PostingTagsHolder(
            context,
            if (theme == Theme.DARK) {
                inflateViewByID(R.layout.item_posting_tag_dark, parent)
            } else {
                inflateViewByID(R.layout.item_posting_tag, parent)
            }
        )
    }

    override fun getItemId(position: Int): Long {
        // The item id is the mention's hash code, so ids are only as distinct as those hash codes.
        return tags[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    override fun onBindViewHolder(holder: PostingTagsHolder, position: Int) {
        val tag = tags[position]
        holder.bind(tag)
        holder.itemView.setOnClickListener {
            onTagClickFunc?.invoke(tag)
        }
    }

    fun addAll(items: List<Mention>) {
        // Mentions that are not HashtagMention are dropped, and new entries are appended with no
        // duplicate check.
        this.tags.addAll(items.filterIsInstance<HashtagMention>())

        notifyDataSetChanged()
    }

    fun clear() {
        tags.clear()

        notifyDataSetChanged()
    }

    fun removeByTagID(id: String?) {
        // Only the first entry with a matching id is removed, and a null id matches an entry whose
        // id is null. When nothing matches, the list is not redrawn.
        tags.firstOrNull { it.id == id }?.let {
            tags.remove(it)
            notifyDataSetChanged()
        }
    }

    fun addToTop(tag: HashtagMention) {
        tags.add(0, tag)
        notifyDataSetChanged()
    }

    fun contains(id: String?): Boolean {
        return tags.any { it.id == id }
    }

    class PostingTagsHolder(
        private val context: Context,
        view: View
    ) : BaseViewHolder(view) {
        fun bind(hashtagMention: HashtagMention) {
            containerView.findViewById<TextView>(R.id.tag_title)?.text = hashtagMention.text

            // A null postCount counts as 0, so the subtitle falls back to the mention's own
            // subtitle text. A count above zero shows the formatted number followed by the
            // postsLingvo word.
            if ((hashtagMention.postCount ?: 0L) > 0L) {
                containerView.findViewById<TextView>(R.id.tag_subtitle)?.text =
                    "${hashtagMention.postCount?.bigNumberFormat()} ${hashtagMention.postCount?.postsLingvo()}"
            } else if (hashtagMention.subtitle != null) {
                containerView.findViewById<TextView>(R.id.tag_subtitle)?.text = hashtagMention.subtitle
            }
        }
    }

}
