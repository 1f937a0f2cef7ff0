/*
 * Shows the overflow tile of an attachment grid: a blurred image of the attachment at position,
 * with a counter of how many attachments remain. The image loads first, is then blurred on an io
 * thread, and is set on the main thread. A Disposable kept across binds lets a rebind or a recycle
 * cancel a blur that is still running, so it cannot overwrite a newer image. A tap reports the
 * attachment url as a more-button click.
 */
package com.veltaza.feedc.screens.attachments

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.utils.BlurBuilder
import com.veltaza.feedc.utils.ImageUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MoreMediaViewHolder(
    val context: Context,
    private val attachmentsParent: AttachmentParentScreen,
    view: View,
    private var onAttachmentClickListener: OnAttachmentClickListener?
) : BaseMediaViewHolder(context, view) {

    private var blurDisposable: Disposable? = null

    fun bind(
        attachments: List<Attachment>,
        position: Int,
        itemcount: Int,
        showOnlyNumber: Boolean,
        cornerRadiusPx: Int = resources.dp2px(6f)
    ) {
        super.bind(position, itemcount, cornerRadiusPx)
        blurDisposable?.dispose()
        // position must be a valid index into attachments, or this throws.
        val attachment = attachments[position]
        if (onAttachmentClickListener != null) {
            itemView.setOnClickListener {
                onAttachmentClickListener?.onMoreButtonClicked(attachment.url)
            }
        }
        val imageView = containerView.findViewById<ImageView>(R.id.post_photo);
        ImageUtils.loadImage(imageView, attachment.thumbnail ?: attachment.url) { bitmap ->
            bitmap?.let {
                blurDisposable?.dispose()
                // Blur errors go to the empty error handler and are ignored.
                blurDisposable = Single.fromCallable { BlurBuilder.blur(context, it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ blurred ->
                        containerView.findViewById<ImageView>(R.id.post_photo)?.setImageBitmap(blurred)
                    }, {})
            }
        }

        // The counter is the number of attachments from position to the end. With 10 attachments
        // and position 3 it reads "+7", followed by the capitalized more text unless the language
        // parameter is "ru".
        if (showOnlyNumber) {
            if (K.string.kLanguageParameter() == "ru") {
                containerView.findViewById<AppCompatTextView>(R.id.counter)?.text =
                    "+" + (attachments.size - position)
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.counter)?.text =
                    "+" + (attachments.size - position) + " " + K.string.more().capitalize()
            }
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.counter)?.text =
                K.string.more().capitalize()
        }
    }

    override fun onViewHolderRecycled() {
        // Disposing first stops a pending blur from setting a bitmap on the view after it is
        // cleared.
        blurDisposable?.dispose()
        ImageUtils.clearResources(containerView.findViewById(R.id.post_photo))
        super.onViewHolderRecycled()
    }
}
