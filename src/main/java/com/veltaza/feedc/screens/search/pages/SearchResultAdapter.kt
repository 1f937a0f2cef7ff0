package com.veltaza.feedc.screens.search.pages

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.resultsLingvo
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.SearchModel
import com.veltaza.feedc.models.enums.SearchModelType
import com.veltaza.feedc.screens.feed.new_api.holders.FooterHolder
import com.veltaza.feedc.screens.feed.new_api.holders.SearchArticleHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostClickListener
import com.veltaza.feedc.screens.search.OnSearchResultClickListener
import com.veltaza.feedc.screens.search.holders.SearchHashtagHolder
import com.veltaza.feedc.screens.search.holders.SearchHeaderHolder
import com.veltaza.feedc.screens.search.holders.SearchPlaceHolder
import com.veltaza.feedc.screens.search.holders.SearchPlaceListHolder
import com.veltaza.feedc.screens.search.holders.SearchUserHolder

/**
 * Adapter over one flat list of SearchModel rows. Each row's type string picks a negative
 * view-type id, and that id picks both the layout and the holder class. onBindViewHolder then
 * hands each holder the one model field it needs.
 */
class SearchResultAdapter(
    private val context: Context,
    private val onSearchResultClickListener: OnSearchResultClickListener?,
    private val onPostClickListener: OnPostClickListener?,
    private val onAttachmentClickListener: OnFeedAttachmentClickListener?
) : HoldersAdapter<BaseViewHolder>(context) {

    /**
     * View-type ids are all negative. In onCreateViewHolder, FOOTER and any id not listed here
     * both fall through to the footer layout.
     */
    companion object {
        const val PLACE_LIST = -1
        const val USER = -2
        const val TAG = -3
        const val PLACE = -4
        const val POST_HORIZONTAL = -5
        const val HEADER = -6
        const val COUNTER = -7
        const val FOOTER = -8
        const val POST_VERTICAL = -9
    }

    /**
     * Index at which addFooter put the footer row; removeFooter removes at this index, so the
     * footer must still be there when it is called.
     */
    protected var footerPosition: Int = 0
    protected var isFooterAdded: Boolean = false
    /**
     * One pool shared by every SearchArticleHolder, horizontal and vertical alike, so views inside
     * post rows can be reused across them.
     */
    private val mediaViewPool = RecyclerView.RecycledViewPool()
    private val models: MutableList<SearchModel> = mutableListOf()
    /**
     * Read at bind time for post highlighting. Changing it affects only rows bound afterwards; it
     * may be null.
     */
    var searchText: String? = null

    init {
        // With stable ids off, RecyclerView does not treat getItemId values as item identities. So
        // two models with equal hash codes do not confuse item matching.
        setHasStableIds(false)
    }

    override fun getItemId(position: Int): Long {
        return models[position].hashCode().toLong()
    }

    /**
     * Appends a blank SearchModel, which relies on that model's default type matching none of the
     * listed SearchModelType cases so it maps to FOOTER. It runs only when no footer is present
     * and at least two rows exist. For example, with 5 rows the footer goes to index 5 and
     * footerPosition becomes 5.
     */
    fun addFooter() {
        if (!isFooterAdded && itemCount > 1) {
            models.add(SearchModel())
            footerPosition = itemCount - 1
            notifyItemInserted(footerPosition)
            this.isFooterAdded = true
        }
    }

    /**
     * Does nothing unless a footer was added. An out-of-range index is swallowed, and the finally
     * block clears the flag whether or not a row was actually removed.
     */
    fun removeFooter() {
        if (!isFooterAdded) return
        try {
            models.removeAt(footerPosition)
            notifyItemRemoved(footerPosition)
        } catch (e: IndexOutOfBoundsException) {
        } finally {
            isFooterAdded = false
        }
    }

    /**
     * PLACE and TAG share one layout but use different holders. HEADER and COUNTER use the same
     * SearchHeaderHolder class with different layouts. Both post types get the shared media pool.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            PLACE_LIST -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search_place_list, parent, false)
                SearchPlaceListHolder(context, view, onSearchResultClickListener)
            }

            USER -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search_user, parent, false)
                SearchUserHolder(context, view, onSearchResultClickListener)
            }

            TAG -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search_place_or_tag, parent, false)
                SearchHashtagHolder(context, view, onSearchResultClickListener)
            }

            PLACE -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search_place_or_tag, parent, false)
                SearchPlaceHolder(context, view, onSearchResultClickListener)
            }

            HEADER -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search_header, parent, false)
                SearchHeaderHolder(context, view, onSearchResultClickListener)
            }

            COUNTER -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search_counter, parent, false)
                SearchHeaderHolder(context, view, onSearchResultClickListener)
            }

            POST_HORIZONTAL -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_feed_small_horizontal, parent, false)
                SearchArticleHolder(
                    context,
                    view,
                    onAttachmentClickListener,
                    onPostClickListener,
                    mediaViewPool
                )
            }

            POST_VERTICAL -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_feed_vertical, parent, false)
                SearchArticleHolder(
                    context,
                    view,
                    onAttachmentClickListener,
                    onPostClickListener,
                    mediaViewPool
                )
            }

            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_footer, parent, false)
                FooterHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return models.size
    }

    /**
     * The base class binding runs first. After that, the holder's runtime class decides which
     * field is bound: post for articles, result for users and places, hashtag for tags, and the
     * whole model for header, counter and place-list rows.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val model = models[position]
        if (holder is SearchArticleHolder) {
            holder.bind(model.post)
            // Runs after bind, with whatever searchText holds at this moment.
            holder.highlightResultWord(searchText)
        }
        if (holder is FooterHolder) holder.bind()
        if (holder is SearchHeaderHolder) holder.bind(model)
        if (holder is SearchUserHolder) holder.bind(model.result)
        if (holder is SearchPlaceHolder) holder.bind(model.result)
        if (holder is SearchHashtagHolder) holder.bind(model.hashtag)
        if (holder is SearchPlaceListHolder) holder.bind(model)
    }

    override fun getItemViewType(position: Int): Int {
        val model = models[position]
        // A null or unrecognised type string yields FOOTER.
        return when (SearchModelType.getOrNull(model.type)) {
            SearchModelType.COUNTER -> COUNTER
            SearchModelType.HEADER -> HEADER
            // A post row is horizontal only when isHorizontalPostCell is true. A false value, or a
            // null post, gives the vertical layout.
            SearchModelType.POSTS -> if (model.post?.isHorizontalPostCell == true) POST_HORIZONTAL else POST_VERTICAL
            SearchModelType.USERS -> USER
            SearchModelType.PLACES_LIST -> PLACE_LIST
            SearchModelType.PLACES -> PLACE
            SearchModelType.HASHTAGS -> TAG
            else -> FOOTER
        }
    }

    /**
     * Appends to the end and notifies the new range starting at the old size. For example, 4 rows
     * plus 3 results notifies an insertion at index 4 of 3 items. An existing footer is not moved,
     * so the new rows land after it.
     */
    fun addAll(results: List<SearchModel>) {
        models.addAll(results)
        notifyItemRangeInserted(itemCount - results.size, results.size)
    }

    /**
     * The footer flag is reset together with the data, so addFooter can insert again once rows are
     * refilled.
     */
    fun clear() {
        models.clear()
        isFooterAdded = false
        notifyDataSetChanged()
    }

    /**
     * Builds a new list for one tab from the flat models without changing the adapter. A COUNTER
     * row comes first if some HEADER model carries tabHeaderIndex equal to page. Types are matched
     * against lowercase enum names. Pages other than 1 to 4 produce at most the counter row.
     */
    fun getModelsForPage(page: Int): MutableList<SearchModel> {
        val filteredModels = mutableListOf<SearchModel>()

        models.firstOrNull { it.type == SearchModelType.HEADER.name.lowercase() && it.tabHeaderIndex == page }?.let {
            filteredModels.add(SearchModel().apply {
                type = SearchModelType.COUNTER.name.lowercase()
                // The title is the header's resultCount passed through bigNumberFormat, then a
                // space, then the word from resultsLingvo for the same count.
                title = "${it.resultCount.bigNumberFormat()} ${it.resultCount.resultsLingvo()}"
            })
        }

        when (page) {
            1 -> {
                // Only the first model with a non-empty placeList is used. Each entry in that list
                // becomes its own PLACES row.
                models.firstOrNull { !it.placeList.isNullOrEmpty() }
                    ?.placeList
                    ?.forEach {
                        filteredModels.add(SearchModel().apply {
                            type = SearchModelType.PLACES.name.lowercase()
                            result = it
                        })
                    }
            }

            // Copies only the result of each USERS row into a new model; no other fields carry
            // over.
            2 -> {
                models.filter { it.type == SearchModelType.USERS.name.lowercase() }
                    .forEach {
                        filteredModels.add(SearchModel().apply {
                            type = SearchModelType.USERS.name.lowercase()
                            result = it.result
                        })
                    }
            }

            // Hashtag rows keep both result and hashtag, because SearchHashtagHolder binds the
            // hashtag field.
            3 -> {
                models.filter { it.type == SearchModelType.HASHTAGS.name.lowercase() }
                    .forEach {
                        filteredModels.add(SearchModel().apply {
                            type = SearchModelType.HASHTAGS.name.lowercase()
                            result = it.result
                            hashtag = it.hashtag
                        })
                    }
            }

            4 -> {
                models.filter { it.type == SearchModelType.POSTS.name.lowercase() }
                    .forEach {
                        filteredModels.add(SearchModel().apply {
                            type = SearchModelType.POSTS.name.lowercase()
                            // The new model references the same PostModel object as the source
                            // row, not a copy.
                            post = it.post
                        })
                    }
            }
        }

        return filteredModels
    }

    /**
     * Updates both the live user holders exposed by the base class and the backing models, so rows
     * bound later show the same state. Ids are strings parsed as a double and truncated to Long,
     * so "42" becomes 42. A missing or non-numeric id yields null and matches only when userID is
     * null.
     */
    fun updateUserFollowState(userID: Long?, isFollowing: Int) {
        holders.filterIsInstance<SearchUserHolder>().forEach {
            if (it.user?.id?.toDoubleOrNull()?.toLong() == userID) {
                it.user?.isFollowing = isFollowing
                it.updateFollowingState(it.user)
            }
        }
        models.forEach {
            if (it.result?.id?.toDoubleOrNull()?.toLong() == userID) {
                it.result?.isFollowing = isFollowing
            }
        }
    }

    /**
     * Returns the post of the first row whose post id equals id. When id is null, the first row
     * with no post or a null post id matches.
     */
    fun getPostById(id: String?): PostModel? {
        return models.firstOrNull { it.post?.id == id }?.post
    }
}
