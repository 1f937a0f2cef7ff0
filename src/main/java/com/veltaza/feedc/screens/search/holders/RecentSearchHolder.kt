/*
 * Binds one recent-search row: a title with verification decoration, an optional subtitle, and a
 * leading graphic chosen by the result's type. Row taps and taps on the clear button both pass the
 * same result to the optional listener. Users get a loaded avatar, while the other known types get
 * a sized icon. When the holder is recycled, the avatar image's resources are released.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setSizeDP
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.screens.search.OnRecentSearchClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

import kotlinx.android.extensions.LayoutContainer

class RecentSearchHolder(
    private val context: Context,
    override val containerView: View,
    private var onSearchResultClickListener: OnRecentSearchClickListener?
) : BaseViewHolder(containerView), LayoutContainer {

    private val resources = context.resources

    fun bind(result: SearchResult?) {
        containerView.findViewById<TextView>(R.id.title)?.text = result?.title
        containerView.findViewById<TextView>(R.id.title)
            ?.verifyUser(result?.isVerified, result?.isPopular, null)
        // A null result or a null or empty subtitle hides the subtitle view; otherwise the view is
        // shown and filled.
        if (result?.subtitle.isNullOrEmpty()) {
            containerView.findViewById<TextView>(R.id.subtitle)?.gone()
        } else {
            containerView.findViewById<TextView>(R.id.subtitle)?.visible()
            containerView.findViewById<TextView>(R.id.subtitle)?.text = result?.subtitle
        }

        itemView.setOnClickListener {
            onSearchResultClickListener?.onRecentSearchClicked(result)
        }
        containerView.findViewById<ImageView>(R.id.clear)?.setOnClickListener {
            onSearchResultClickListener?.onClearRecentSearchClicked(result)
        }
        // Resets to the icon layout first, because a recycled holder may still show an avatar from
        // an earlier user row.
        containerView.findViewById<SelectableRoundedImageView>(R.id.image)?.gone()
        containerView.findViewById<ImageView>(R.id.icon)?.visible()
        // Type strings must match exactly. "users" swaps to the avatar view. The other three set
        // the icon size in dp and its drawable: 20 for places, and 14 for text and hashtags.
        when (result?.type) {
            "places" -> {
                containerView.findViewById<ImageView>(R.id.icon)?.setSizeDP(20f)
                containerView.findViewById<ImageView>(R.id.icon)
                    ?.setImageResource(R.drawable.ic_location)
            }
            "text" -> {
                containerView.findViewById<ImageView>(R.id.icon)?.setSizeDP(14f)
                containerView.findViewById<ImageView>(R.id.icon)
                    ?.setImageResource(R.drawable.ic_search)
            }
            "users" -> {
                containerView.findViewById<SelectableRoundedImageView>(R.id.image)?.visible()
                containerView.findViewById<ImageView>(R.id.icon)?.gone()
                ImageUtils.loadAvatar(
                    containerView.findViewById<SelectableRoundedImageView>(R.id.image),
                    result?.photo
                )
            }
            "hashtags" -> {
                containerView.findViewById<ImageView>(R.id.icon)?.setSizeDP(14f)
                containerView.findViewById<ImageView>(R.id.icon)
                    ?.setImageResource(R.drawable.ic_hashtag)
            }
        }
    }

    override fun onViewHolderRecycled() {
        // Releases the avatar before the base recycle handling runs.
        ImageUtils.clearResources(containerView.findViewById<SelectableRoundedImageView>(R.id.image))
        super.onViewHolderRecycled()
    }
}
