/*
 * Binds a photo or video attachment into a card on the posting screen and animates its upload
 * percentage. bind stores the media and sets percent to 100 for an uploaded video or for media
 * that has a url, and to 0 otherwise. It also wires the edit, remove and tap actions to the
 * listener and the lambdas. updatePostingProgress then animates percent upward from that starting
 * value, and recycling cancels the animation and releases the image.
 */
package com.veltaza.feedc.screens.posting.holder

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.animationDuration
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.screens.posting.OnPostingMediaListener
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.utils.ImageUtils

class PostMediaHolder(private val context: Context, private val recyclerView: RecyclerView?,
                      view: View, private var mediaListener: OnPostingMediaListener?) : BaseMediaViewHolder(context, view) {
    var animator: ValueAnimator? = null
    var media: PostLink? = null
    /**
     * Last upload percentage shown; progress updates only animate upward from this value.
     */
    private var percent = 0

    fun bind(media: PostLink?, position: Int, itemCount: Int, onImageClick: (() -> Unit)? = null, onVideoClick: (() -> Unit)? = null) {
        super.bind(position, itemCount, resources.dp2px(8f))
        this.media = media
        // For example, a local file not yet uploaded starts at 0%, while media whose url is set
        // starts at 100%, so any later progress call for it does nothing.
        percent = if ((media?.isVideoUploaded == true) || (media?.url != null)) 100 else 0
        containerView.findViewById<TextView>(R.id.posting_edit)?.text = K.string.edit()

        // The percentage label shows only for media picked from a local file.
        if (media?.fileUri != null) {
            containerView.findViewById<TextView>(R.id.posting_percent)?.visible()
            containerView.findViewById<TextView>(R.id.posting_percent)?.text = "$percent%"
        } else {
            containerView.findViewById<TextView>(R.id.posting_percent)?.gone()
        }

        // Edit is offered only on the first item, and only when the holder is hosted by
        // PostingActivity.
        if (context is PostingActivity && position == 0) {
            containerView.findViewById<TextView>(R.id.posting_edit)?.visible()
        } else {
            containerView.findViewById<TextView>(R.id.posting_edit)?.gone()
        }

        val padding: Int
        // Selected media get a 4dp inset on the card and an edit click that crops, but only while
        // the media has no url. Unselected media clear the listener so a reused view doesn't keep
        // an old one.
        if (media != null && media.isSelected) {
            containerView.findViewById<TextView>(R.id.posting_edit)?.setOnClickListener {
                if (media.url == null) {
                    mediaListener?.cropMedia(recyclerView, media)
                }
            }
            padding = resources.dp2px(4f)
        } else {
            containerView.findViewById<TextView>(R.id.posting_edit)?.setOnClickListener(null)
            padding = 0
        }
        (itemView as? CardView)?.setContentPadding(padding, padding, padding, padding)

        containerView.findViewById<ImageView>(R.id.clear_photo)?.setOnClickListener {
            mediaListener?.onMediaRemoved(recyclerView, media?.attachmentId)
        }
        // The placeholder color is set before loading so a reused view doesn't show its previous
        // image while the new one loads.
        containerView.findViewById<ImageView>(R.id.post_photo)?.setImageResource(R.color.controlsBackground)

        val view = containerView.findViewById<ImageView>(R.id.post_photo)
        // Prefer the local file, then the thumbnail, then the remote url
        val thumbnail = media?.fileUri ?: (media?.thumbnailUrl ?: media?.url)
        ImageUtils.loadImage(view, thumbnail)

        when (media?.linkType) {
            MediaType.PHOTO.value -> {
                containerView.findViewById<ImageView>(R.id.play_icon)?.gone()
                itemView.setOnClickListener { onImageClick?.invoke() }
                containerView.findViewById<ImageView>(R.id.post_photo)?.visible()
            }

            MediaType.VIDEO.value -> {
                containerView.findViewById<ImageView>(R.id.play_icon)?.visible()
                containerView.findViewById<ImageView>(R.id.post_photo)?.visible()
                itemView.setOnClickListener { onVideoClick?.invoke() }
            }
        }
    }

    fun updatePostingProgress(progress: Int) {
        // Progress equal to or lower than the current value is ignored. For example, with percent
        // at 40, a call with 70 cancels any running animation and counts from 40 to 70, writing
        // each step back into percent.
        if (progress > percent) {
            animator?.cancel()
            animator = ValueAnimator.ofInt(percent, progress).setDuration(resources.animationDuration)
            animator?.addUpdateListener {
                val animatedValue = it.animatedValue
                if (animatedValue is Int) {
                    percent = animatedValue
                    containerView.findViewById<TextView>(R.id.posting_percent)?.text = "$percent%"
                }
            }
            animator?.start()
        }
    }

    override fun onViewHolderRecycled() {
        animator?.cancel()
        animator = null
        ImageUtils.clearResources(containerView.findViewById(R.id.post_photo))
        super.onViewHolderRecycled()
    }
}
