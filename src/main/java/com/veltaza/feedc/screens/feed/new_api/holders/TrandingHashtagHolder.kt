/*
 * Binds one trending hashtag tile. With a photo URL it loads the image under a visible overlay and
 * uses white text; otherwise it clears the image, hides the overlay and uses the main text color.
 * The title is "#" plus the name, the subtitle shows the formatted post count only when one
 * exists, and a tap passes the name to the listener. Recycling clears the loaded image.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.totalPostsLingvo
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.screens.feed.new_api.listeners.OnHashtagsGroupClickListener
import com.veltaza.feedc.utils.ImageUtils

class TrandingHashtagHolder(
        private val context: Context,
        view: View,
        private var onHashtagsGroupClickListener: OnHashtagsGroupClickListener?)
    : BaseViewHolder(view) {

    private val resources = context.resources

    fun bind(hashtag: Hashtag?) {
        if (hashtag?.photoUrl != null) {
            ImageUtils.loadImage(containerView.findViewById<ImageView>(R.id.image), hashtag?.photoUrl)
            containerView.findViewById<View>(R.id.overlay)?.visible()
            containerView.findViewById<TextView>(R.id.title)?.setTextColor(Color.WHITE)
            containerView.findViewById<TextView>(R.id.subtitle)?.setTextColor(Color.WHITE)
        } else {
            // Clears any photo left from an earlier hashtag that used this reused tile.
            containerView.findViewById<ImageView>(R.id.image)?.setImageResource(0)
            containerView.findViewById<View>(R.id.overlay)?.gone()
            // Colors are set in both branches because a reused tile may still have the white text
            // from a photo tile.
            containerView.findViewById<TextView>(R.id.title)?.setTextColor(resources.getColor(R.color.textMain))
            containerView.findViewById<TextView>(R.id.subtitle)?.setTextColor(resources.getColor(R.color.textMain))
        }
        // A null name shows just "#".
        containerView.findViewById<TextView>(R.id.title)?.text = "#${hashtag?.name.orEmpty()}"
        if (hashtag?.postCount != null) {
            containerView.findViewById<TextView>(R.id.subtitle)?.visible()
            // The count is shown as its bigNumberFormat value followed by the totalPostsLingvo
            // word for that count.
            containerView.findViewById<TextView>(R.id.subtitle)?.text = "${hashtag.postCount?.bigNumberFormat()} ${hashtag.postCount?.totalPostsLingvo()}"
        } else {
            containerView.findViewById<TextView>(R.id.subtitle)?.gone()
        }
        // Replaced on every bind; when the name is null, a tap does nothing.
        itemView.setOnClickListener {
            hashtag?.name?.let {
                onHashtagsGroupClickListener?.onHashtagClicked(it)
            }
        }
    }

    override fun onViewHolderRecycled() {
        // Releases the image load tied to this tile before reuse.
        ImageUtils.clearResources(containerView.findViewById<ImageView>(R.id.image))
        super.onViewHolderRecycled()
    }
}
