/*
 * Fills one hashtag cell. With a photo, it loads the image, shows the overlay and turns both texts
 * white; without one, it clears the image, hides the overlay and uses the textMain colour. The
 * title is the name after a '#', and the subtitle shows the formatted post count or is hidden. A
 * click passes the bound hashtag to the listener, and on recycling the image is released through
 * ImageUtils before the base class runs.
 */
package com.veltaza.feedc.screens.explore

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.totalPostsLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.utils.ImageUtils

class ExploreHashtagHolder(private val context: Context, view: View, private var onExploreHashtagClickListener: OnExploreHashtagClickListener?)
    : BaseViewHolder(view) {

    private val resources = context.resources

    fun bind(hashtag: Hashtag?) {

        // Both branches set the image, overlay and both colours because holders are reused;
        // skipping one would leave a recycled cell with the last hashtag's photo or white text.
        if (hashtag?.photoUrl != null) {
            ImageUtils.loadImage(containerView?.findViewById(R.id.image), hashtag.photoUrl)
            this.containerView?.findViewById<View>(R.id.overlay)?.visible()
            this.containerView?.findViewById<TextView>(R.id.title)?.setTextColor(Color.WHITE)
            this.containerView?.findViewById<TextView>(R.id.subtitle)?.setTextColor(Color.WHITE)
        } else {
            // Resource id 0 leaves the ImageView with no drawable.
            this.containerView?.findViewById<ImageView>(R.id.image)?.setImageResource(0)
            this.containerView?.findViewById<View>(R.id.overlay)?.gone()
            this.containerView?.findViewById<TextView>(R.id.title)?.setTextColor(resources.getColor(R.color.textMain))
            this.containerView?.findViewById<TextView>(R.id.subtitle)?.setTextColor(resources.getColor(R.color.textMain))
        }

        // A null hashtag or a null name shows just "#".
        this.containerView?.findViewById<TextView>(R.id.title)?.text = "#${hashtag?.name.orEmpty()}"

        // The subtitle is shown again here as well as set, since a reused holder may have hidden
        // it on an earlier bind.
        if (hashtag?.postCount != null) {
            this.containerView?.findViewById<TextView>(R.id.subtitle)?.visible()
            this.containerView?.findViewById<TextView>(R.id.subtitle)?.text = hashtag.postCount?.bigNumberFormat() + " " + hashtag.postCount?.totalPostsLingvo()
        } else {
            this.containerView?.findViewById<TextView>(R.id.subtitle)?.gone()
        }

        // The listener is set again on every bind, so a click reports the hashtag bound last,
        // which may be null.
        itemView.setOnClickListener {
            onExploreHashtagClickListener?.onExploreHashtagClicked(hashtag)
        }
    }

    override fun onViewHolderRecycled() {
        // The image is released before the base class recycles the holder.
        ImageUtils.clearResources(containerView?.findViewById(R.id.image))
        super.onViewHolderRecycled()
    }
}
