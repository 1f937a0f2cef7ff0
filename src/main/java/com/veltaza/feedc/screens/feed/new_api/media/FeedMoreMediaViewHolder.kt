/*
 * Binds the tile that stands for attachments beyond those shown, with a blurred copy of the
 * attachment's thumbnail and a remaining-count or "more" label. The image is first loaded
 * normally. Its bitmap is then blurred off the main thread with RxJava and swapped into the same
 * view. blurDisposable holds the one pending blur, so rebinding or recycling can cancel it before
 * a stale result overwrites a reused view. Tapping reports only the post ID.
 */
package com.veltaza.feedc.screens.feed.new_api.media

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.utils.BlurBuilder
import com.veltaza.feedc.utils.ImageUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FeedMoreMediaViewHolder(val context: Context, private val attachmentsParent: AttachmentParentScreen, view: View, private var onAttachmentClickListener: OnFeedAttachmentClickListener?) : BaseMediaViewHolder(context, view) {

    /**
     * The in-flight blur subscription; there is at most one per holder, because each new one
     * disposes the previous one first.
     */
    private var blurDisposable: Disposable? = null

    fun bind(attachments: List<PostLink>, postID: String?, position: Int, itemCount: Int, showOnlyNumber: Boolean, leftRightMargin: Int = resources.dp2px(6f)) {
        super.bind(position, itemCount, leftRightMargin)

        // Unlike FeedLinkViewHolder, this indexes directly, so position must be within attachments
        // or an IndexOutOfBoundsException is thrown.
        val media: PostLink = attachments[position]

        // OnClick
        if (onAttachmentClickListener != null) {
            itemView.setOnClickListener {
                onAttachmentClickListener?.onFeedMoreAttachmentClicked(postID)
            }
        }

        // Cancels a blur left from an earlier bind before the new image starts loading.
        blurDisposable?.dispose()
        // Load the thumbnail into the photo view and replace it with a blurred copy
        ImageUtils.loadImage(containerView.findViewById<ImageView>(R.id.post_photo), media.thumbnailUrl ?: media.url){
            // A null bitmap from the load callback skips the blur and leaves the plain image in
            // place.
            it?.let {bitmap ->

                blurDisposable?.dispose()
                // Disposed again here because the load callback can fire after another blur has
                // started. subscribeOn(io) runs the blur off the main thread, and the result is
                // set on the main thread.
                blurDisposable = Single.fromCallable {
                    BlurBuilder.blur(context, bitmap)
                }.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        containerView.findViewById<ImageView>(R.id.post_photo)?.setImageBitmap(it)
                    },{

                    })
            }
        }

        // The count is itemCount minus this tile's index; for example, itemCount 7 at position 4
        // gives "+3". When the language parameter is "ru" the number stands alone; otherwise the
        // capitalized "more" string is appended.
        if (showOnlyNumber) {
            if (K.string.kLanguageParameter() == "ru")
                containerView.findViewById<AppCompatTextView>(R.id.counter)?.text = "+${itemCount-position}"
            else
                containerView.findViewById<AppCompatTextView>(R.id.counter)?.text = "+${itemCount-position} ${K.string.more().capitalize()}"
        } else {
            // Without showOnlyNumber, only the capitalized "more" word appears, with no count.
            containerView.findViewById<AppCompatTextView>(R.id.counter)?.text = K.string.more().capitalize()
        }
    }

    override fun onViewHolderRecycled() {
        // Disposed before the image is cleared, so a blur that finishes late cannot set its bitmap
        // on the cleared view.
        blurDisposable?.dispose()
        ImageUtils.clearResources(containerView.findViewById<ImageView>(R.id.post_photo))
        super.onViewHolderRecycled()
    }
}
