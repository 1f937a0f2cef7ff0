/*
 * Shows one photo attachment of a post in a list cell, adding a blurred copy as its backdrop in
 * one case. bind loads the image and, in the load callback, picks the scale type. The blur runs
 * off the main thread, and its observer is kept in blurringDisposable so onViewHolderRecycled can
 * cancel it before clearing the image.
 */
package com.veltaza.feedc.screens.feed.new_api.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidthDP
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.utils.BlurBuilder
import com.veltaza.feedc.utils.ImageUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.item_feed_multiply_photo.view.*

class FeedPhotoViewHolder(val context: Context, val attachmentsParent: AttachmentParentScreen,
                          view: View,
                          private var onMediaClickListener: OnFeedAttachmentClickListener?)
    : BaseMediaViewHolder(context, view) {
    // Observer of the most recent blur job; stays null until a blur is started.
    var blurringDisposable: DisposableSingleObserver<Bitmap>? = null

    fun bind(attachments: List<PostLink>, postID: String?, position: Int, itemCount: Int, cornerRadiusPx: Int = dp2px(resources, 6f)) {
        super.bind(position, itemCount, cornerRadiusPx)
        // Past the end of the list this is null, giving a null url and width 0, so no blur.
        val attachment = attachments.getOrNull(position)
        val width = attachment?.width ?: 0

        // Example: a 300-wide sole attachment in POST_VIEW on a 360 dp screen gets FIT_CENTER plus
        // blur; if any condition fails the photo gets CENTER_CROP.
        ImageUtils.loadImage(containerView.post_photo, attachment?.url) {

            //blur only if the attachment's width is less than the screen's.
            if (attachmentsParent == AttachmentParentScreen.POST_VIEW && itemCount == 1 && it != null && width > 0 && width < getScreenWidthDP()) {
                containerView.post_photo?.scaleType = ImageView.ScaleType.FIT_CENTER

                blurringDisposable = object : DisposableSingleObserver<Bitmap>() {
                    override fun onSuccess(t: Bitmap) {
                        containerView.post_photo?.background = BitmapDrawable(resources, t)
                    }

                    override fun onError(e: Throwable) {}
                }

                // Blur runs on the io scheduler and the result arrives on the main thread; errors
                // are ignored, leaving the background unchanged.
                Single.fromCallable { BlurBuilder.blur(context, it) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(blurringDisposable!!)
            } else
                containerView.post_photo?.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        if (onMediaClickListener != null) {
            itemView.setOnClickListener {
                onMediaClickListener?.onFeedMediaAttachmentClicked(attachments, position, postID, itemView)
            }
        }
    }

    override fun onViewHolderRecycled() {
        // Disposing first keeps a late blur result from landing on a recycled view.
        blurringDisposable?.dispose()
        ImageUtils.clearResources(containerView.post_photo)
        super.onViewHolderRecycled()
    }

}
