/*
 * Binds search results to list rows for the location search screen. addData appends a batch, with
 * a synthetic current-location row at the top when useLocation is set, and clearData empties the
 * list between searches. Each holder restyles its icon on every bind, since rows are reused, and
 * reports taps through the click listener passed in by the activity.
 */
package com.veltaza.feedc.screens.signup.search

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.SearchResult

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_search_result.*

class RegisterSearchLocationAdapter(private val context: Context,
                                    private val useLocation: Boolean = true,
                                    private val placeClickListener: ((SearchResult) -> Unit)?) : BaseRecyclerAdapter<RegisterSearchLocationAdapter.RegisterSearchHolder>(context) {
    private var results: MutableList<SearchResult>? = mutableListOf()
    // The row id comes from the item's hashCode, so results that compare equal get the same id;
    // without a list it falls back to the base id.
    override fun getItemId(position: Int) = results?.get(position)?.hashCode()?.toLong() ?: super.getItemId(position)

    // Marked by a null id, the current-location row is inserted at index 0 before the new items,
    // so it stays first in the batch.
    fun addData(list: List<SearchResult>) {
        // Entry without id stands for the current location
        if (useLocation) results?.add(0, SearchResult().apply {
            id = null
            title = K.string.useMyCurrentLocation()
        })
        results?.addAll(list)
        notifyDataSetChanged()
    }

    fun clearData() {
        results?.clear()
        notifyDataSetChanged()
    }

    // The same click listener is handed to every holder, so all rows report through one callback.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegisterSearchHolder {
        return RegisterSearchHolder(context, placeClickListener, LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false))
    }

    override fun getItemCount() = results?.size ?: 0

    override fun onBindViewHolder(holder: RegisterSearchHolder, position: Int) {
        if (results != null) {
            holder.bind(results!![position])
        } else {
            throw NullPointerException()
        }
    }

    // Holds one result row; the image, title and subtitle views are reached through the synthetic
    // view bindings of containerView.
    class RegisterSearchHolder(private val context: Context, private val placeClickListener: ((SearchResult) -> Unit)?,
                               override val containerView: View) : BaseViewHolder(containerView), LayoutContainer {
        /**
         * Resets border, scale, corners and 12 dp padding on every bind, because a recycled holder
         * may carry styling from an earlier row.
         */
        fun bind(result: SearchResult) {
            image?.setBorderWidthDP(0f)
            image?.scaleType = ImageView.ScaleType.FIT_CENTER
            image?.setCornerRadiiDP(0f, 0f, 0f, 0f)
            image?.apply {
                context.resources.dp2px(12f).apply { setPadding(this, this, this, this) }
            }
            // Regular places get a location icon on the controls circle, while the null-id entry
            // gets a white current-location icon on a black circle.
            if (result.id != null) {
                image?.background = context.resources.getDrawableByID(R.drawable.circle_controls_background)
                image?.setImageColorResId(R.color.textMain)
                image?.setImageResource(R.drawable.ic_location)
            } else {
                image?.background = context.resources.getDrawableByID(R.drawable.circle_black)
                image?.setImageColor(Color.WHITE)
                image?.setImageResource(R.drawable.ic_current_location)
            }
            title?.setTextColor(context.resources.getColor(R.color.textMain))
            title?.text = result.title
            // Hiding an empty subtitle keeps single-line rows from holding blank space.
            if (!result.subtitle.isNullOrEmpty()) {
                subtitle?.visible()
                subtitle?.text = result.subtitle
            } else {
                subtitle?.gone()
            }
            // The listener is set again on each bind so the tap passes the result now shown, not
            // one from an earlier binding.
            containerView.setOnClickListener { placeClickListener?.invoke(result) }
        }
    }
}
