/*
 * Shows gallery folders as a list of rows, each with a cover thumbnail, a name and a file count,
 * and reports row taps to a BucketClickListener. The adapter owns the folder list, which callers
 * fill with clear and addAll. onBindViewHolder passes one folder to BucketViewHolder.bind, which
 * starts a cancellable thumbnail load that onViewHolderRecycled later cancels before it releases
 * the image.
 */
package com.veltaza.feedc.screens.gallery

import android.content.Context
import android.os.CancellationSignal
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.GalleryFolder
import com.veltaza.feedc.utils.ImageUtils

import kotlinx.android.extensions.LayoutContainer

class BucketAdapter : BaseRecyclerAdapter<BucketAdapter.BucketViewHolder> {

    /**
     * Starts empty and is only changed in place by clear and addAll, so the null fallbacks
     * elsewhere (zero items, the base item id) are not reached through the shown code.
     */
    private var buckets: MutableList<GalleryFolder>? = ArrayList()

    override fun getItemId(position: Int): Long {
        // The row id is the folder's hash code widened to Long, so folders with equal hash codes
        // get the same id.
        return buckets?.get(position)?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    fun clear() {
        buckets?.clear()
        notifyDataSetChanged()
    }

    fun addAll(buckets: List<GalleryFolder>) {
        // Appends to the current rows rather than replacing them, so call clear first to avoid
        // showing the same folders twice.
        this.buckets?.addAll(buckets)
        notifyDataSetChanged()
    }

    inner class BucketViewHolder(override val containerView: View, private var listener: BucketClickListener?) : BaseViewHolder(containerView), LayoutContainer {

        private var bucket: GalleryFolder? = null
        private var cancellationSignal: CancellationSignal? = null

        fun bind(bucket: GalleryFolder?) {
            this.bucket = bucket
            cancellationSignal = CancellationSignal()
            ImageUtils.loadImageThumbnail(context, containerView.findViewById(R.id.bucket_photo), bucket?.cover, cancellationSignal!!)
            containerView.findViewById<TextView>(R.id.bucket_name)?.text = bucket?.bucketName
            containerView.findViewById<TextView>(R.id.bucket_counter)?.text = bucket?.filesCount.toString()
            // The lambda captures this bind's folder, so a reused row reports the folder it shows
            // now rather than an earlier one.
            itemView.setOnClickListener {
                listener?.onBucketClicked(bucket)
            }
        }

        override fun onViewHolderRecycled() {
            // Cancels the load started in bind and drops the signal, then releases the photo
            // view's image through ImageUtils before the base class handles the recycle.
            cancellationSignal?.cancel()
            cancellationSignal = null
            ImageUtils.clearResources(containerView.findViewById(R.id.bucket_photo))
            super.onViewHolderRecycled()
        }
    }

    interface BucketClickListener {

        fun onBucketClicked(bucket: GalleryFolder?)

    }

    private var context: Context
    private var listener: BucketClickListener? = null

    constructor(context: Context, listener: BucketClickListener?) : super(context) {
        this.context = context
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_gallery_bucket, parent, false)
        return BucketViewHolder(view, listener)
    }

    override fun getItemCount() = buckets?.size ?: 0

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        holder.bind(buckets?.get(position))
    }

}
