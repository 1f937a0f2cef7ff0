/*
 * Binds a hashtag search row: the name, a post-count subtitle when a count exists, and a padded
 * hashtag icon. Row taps are passed to the optional listener.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.postsLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.screens.search.OnSearchResultClickListener

class SearchHashtagHolder(
    private val context: Context,
    view: View,
    private val onSearchResultClickListener: OnSearchResultClickListener?
) : BaseViewHolder(view) {

    private val resources = context.resources

    fun bind(model: Hashtag?) {
        containerView.findViewById<TextView>(R.id.title)?.text = model?.name
        // A null model or a null count hides the subtitle. Otherwise it reads as the
        // bigNumberFormat count, a space, then the postsLingvo text for that count.
        if (model?.postCount != null) {
            containerView.findViewById<TextView>(R.id.subtitle)?.visible()
            containerView.findViewById<TextView>(R.id.subtitle)?.text =
                "${model?.postCount?.bigNumberFormat()} ${model?.postCount?.postsLingvo()}"
        } else {
            containerView.findViewById<TextView>(R.id.subtitle)?.gone()
        }

        // Each side's padding is converted from 16 dp to pixels and truncated to Int, and it is
        // reapplied on every bind.
        containerView.findViewById<ImageView>(R.id.image)?.setPadding(
            resources.dp2px(16f).toInt(),
            resources.dp2px(16f).toInt(),
            resources.dp2px(16f).toInt(),
            resources.dp2px(16f).toInt()
        )
        containerView.findViewById<ImageView>(R.id.image)
            ?.setImageResource(R.drawable.ic_hashtag)

        itemView.setOnClickListener {
            onSearchResultClickListener?.onSearchHashTagClicked(model)
        }
    }
}
