/*
 * Splits the hashtag list into pages of six. Each page is a new RecyclerView with a two-column
 * vertical grid and its own ExploreHashtagAdapter, fed by getModelsForPage. instantiateItem adds
 * that view to the container and returns it as the page key, isViewFromObject matches the key
 * against the view, and destroyItem removes it.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.veltaza.feedc.models.Hashtag

class ExploreHashtagPagerAdapter(private val context: Context, private var onExploreHashtagClickListener: OnExploreHashtagClickListener?,
                                 private val models: List<Hashtag> = mutableListOf())
    : PagerAdapter() {

    /**
     * The page key is the RecyclerView itself, so plain equality is the match.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    // Each page shows up to six hashtags
    override fun getCount(): Int {
        val itemCount = models.size
        // For 13 hashtags, 13 % 6 = 1, which gives 2 + 1 = 3 pages; for 12 it gives exactly 2; for
        // an empty list the first branch still gives 1 page.
        return if (itemCount < 6 || itemCount % 6 > 0) itemCount / 6 + 1 else itemCount / 6
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With two columns, six hashtags fill three rows.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2, GridLayoutManager.VERTICAL, false)
        val adapter = ExploreHashtagAdapter(recyclerView.context, onExploreHashtagClickListener)
        adapter.setHashtags(getModelsForPage(position))
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        container.addView(recyclerView)
        return recyclerView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    fun getModelsForPage(position: Int): List<Hashtag> {
        // Page 1 covers indices 6..11; for the last page the range may run past the list, and
        // filterIndexed just keeps the indices that exist.
        val index = IntRange(position * 6, (position + 1) * 6 - 1)
        return models.filterIndexed { ind, _ -> index.contains(ind) }
    }
}
