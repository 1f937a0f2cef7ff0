/*
 * Lets the user pick photos and/or videos from device folders, with a limit and a mode passed to
 * GalleryPresenter, and returns the chosen files to the caller. onCreate reads the limit and mode
 * from the intent, prepares the folder list and hands both to the presenter. The presenter then
 * drives the screen through GalleryView callbacks such as addBucketList, initMediaByBucket,
 * notifyGallery and sendResults. Taps on folders and media go back to the presenter, while
 * bucketsIsShown records whether the folder list is open so the selector can toggle it.
 */
package com.veltaza.feedc.screens.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.GalleryFolder
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.view.BackButton

class GalleryActivity : BaseActivity<GalleryPresenter>(), GalleryView, BucketAdapter.BucketClickListener {

    /**
     * Keys and values for the intent extras; callers read the chosen media from the result under
     * SELECTED_MEDIA.
     */
    companion object {
        val SELECTED_MEDIA = "selected_media_list"
        val MAX_COUNT = "max_count"
        val ARG_MODE = "ARG_MODE"
        val MODE_PHOTO = "MODE_PHOTO"
        val MODE_VIDEO = "MODE_VIDEO"
        val MODE_IMAGE_AND_VIDEO = "MODE_IMAGE_AND_VIDEO"
        val REQUEST_CODE = 4789
    }

    private var maxCount = 1
    private var bucketsIsShown: Boolean = false
    private var bucketsAdapter: BucketAdapter? = null
    private var galleryAdapter: GalleryAdapter? = null
    private var mode: String = MODE_IMAGE_AND_VIDEO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPresenter(GalleryPresenter(this, this))
        // Missing extras give a limit of 1 and the mixed image-and-video mode.
        maxCount = intent.getIntExtra(MAX_COUNT, 1)
        mode = intent.getStringExtra(ARG_MODE) ?: MODE_IMAGE_AND_VIDEO
        // The list starts collapsed and the counter hidden. The bucket adapter is created before
        // initView, because addBucketList on a still-null adapter would drop the folders through
        // the safe call.
        hideBuckets()
        initBucketList()
        setSelectedCount(0)
        presenter?.initView(maxCount, mode)
        // bucketsIsShown decides whether a tap collapses or expands the folder list.
        findViewById<LinearLayout>(R.id.bucket_selector)?.setOnClickListener {
            if (bucketsIsShown) {
                hideBuckets()
            } else {
                expandBuckets()
            }
        }
        findViewById<BackButton>(R.id.close)?.setImageResource(R.drawable.ic_cross)
        findViewById<BackButton>(R.id.close)?.setImageColorResId(android.R.color.black)
        findViewById<BackButton>(R.id.close)?.setOnClickListener {
            finish()
        }
        findViewById<FrameLayout>(R.id.send_button)?.setOnClickListener {
            presenter?.send()
        }
    }

    override fun initTextFieldsRemote() {
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_gallery
    }

    override fun initBucketList() {
        findViewById<RecyclerView>(R.id.buckets)?.layoutManager = LinearLayoutManager(this)
        bucketsAdapter = BucketAdapter(this, this)
        findViewById<RecyclerView>(R.id.buckets)?.adapter = bucketsAdapter
        bucketsAdapter?.clear()
    }

    override fun addBucketList(buckets: List<GalleryFolder>) {
        bucketsAdapter?.addAll(buckets)
    }

    override fun onBucketClicked(bucket: GalleryFolder?) {
        presenter?.setBucket(bucket)
    }

    override fun setBucketTitle(title: String?) {
        findViewById<TextView>(R.id.bucket_name)?.text = title
    }

    override fun initMediaByBucket(bucketId: String?) {
        // Each call builds a new adapter on a three-column grid and replaces the previous one. It
        // passes the folder id and the intent's mode to the adapter's init.
        findViewById<RecyclerView>(R.id.gallery)?.layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.gallery)?.setHasFixedSize(true)
        galleryAdapter = GalleryAdapter(this, object : GalleryAdapter.OnImageSelectedListener {

            override fun onCameraClicked() {

            }

            override fun onImageRemoved(uri: Uri?) {
                presenter?.removeMedia(uri)
            }

            override fun onImageSelected(file: GalleryFile?) {
                // Only files whose uri FileUtils recognises as a video or an image reach the
                // presenter; any other file is ignored without feedback.
                if (file?.imageUri != null &&
                        (FileUtils.isVideoFile(this@GalleryActivity, file.imageUri) ||
                                FileUtils.isImageFile(this@GalleryActivity, file.imageUri))
                          ) {
                    presenter?.addMedia(file)
                }
            }

        })
        findViewById<RecyclerView>(R.id.gallery)?.adapter = galleryAdapter
        galleryAdapter?.init(bucketId, mode) {}
        findViewById<RecyclerView>(R.id.gallery)?.setSpaceBetweenItems(2f, 2f, 2f, 2f)
    }

    override fun setSelectedCount(count: Int) {
        // For example, a count of 3 shows bigNumberFormat(3) on the counter, while 0 or a negative
        // count hides it.
        if (count > 0) {
            findViewById<TextView>(R.id.counter)?.visible()
            findViewById<TextView>(R.id.counter)?.text = count.bigNumberFormat()
        } else {
            findViewById<TextView>(R.id.counter)?.invisible()
        }
    }

    override fun notifyGallery(selectedUri: List<Uri?>) {
        // The presenter's full selected list drives both the grid adapter's selection and the
        // counter, so the number shown is that list's size.
        galleryAdapter?.updateGallerySelection(selectedUri)
        setSelectedCount(selectedUri.size)
    }

    override fun expandBuckets() {
        // Rotates the arrow to 180 degrees over 300 ms and shows the list; hideBuckets mirrors
        // this with 0 degrees and gone.
        findViewById<ImageView>(R.id.bucket_arrow)?.animate()?.rotation(180f)?.setDuration(300)?.start()
        findViewById<RecyclerView>(R.id.buckets)?.visible()
        bucketsIsShown = true
    }

    override fun hideBuckets() {
        findViewById<ImageView>(R.id.bucket_arrow)?.animate()?.rotation(0f)?.setDuration(300)?.start()
        findViewById<RecyclerView>(R.id.buckets)?.gone()
        bucketsIsShown = false
    }

    override fun sendResults(mediaList: ArrayList<GalleryFile>) {
        // The result carries the list as parcelable extras under SELECTED_MEDIA with RESULT_OK,
        // and the screen closes right after.
        val intent = Intent()
        intent.putParcelableArrayListExtra(SELECTED_MEDIA, mediaList)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun finish() {
        // Both the close button and sendResults end here, so each of these exits gets the same
        // slide-down animation, applied after super.finish.
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

}
