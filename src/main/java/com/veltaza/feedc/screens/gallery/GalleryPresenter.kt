package com.veltaza.feedc.screens.gallery

import android.content.Context
import android.net.Uri

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.GalleryFolder
import com.veltaza.feedc.utils.FileUtils

/**
 * Presenter layer for [GalleryView]. This class contain all methods required for select media.
 */
class GalleryPresenter(context: Context, view: GalleryView) : BasePresenter<GalleryView>(context, view) {

    val selectedMediaList = ArrayList<GalleryFile>()
    var maxCount = 1

    /**
     * Remove media from selected.
     *
     * @param uri uri for removing.
     */
    fun removeMedia(uri: Uri?) {
        // Only the first entry with this uri is removed. The view is notified even when nothing
        // matched.
        selectedMediaList.find { it.imageUri == uri }?.let { selectedMediaList.remove(it) }
        view?.notifyGallery(selectedMediaList.map { it.imageUri })
    }

    /**
     * Add media to selected. When [selectedMediaList] size more or equals then count limit media
     * will not add.
     *
     * @param file media for adding.
     */
    fun addMedia(file: GalleryFile) {
        // Once the limit is reached, extra files are dropped silently and the view is not
        // notified. With the default maxCount of 1, only one file can be selected.
        if (selectedMediaList.size < maxCount) {
            selectedMediaList.add(file)
            view?.notifyGallery(selectedMediaList.map { it.imageUri })
        }
    }

    /**
     * Init gallery with options and set buckets.
     *
     * @param maxCount max attach media count.
     * @param mode type of gallery. [GalleryActivity.MODE_PHOTO]. [GalleryActivity.MODE_VIDEO].
     * [GalleryActivity.MODE_IMAGE_AND_VIDEO]
     */
    fun initView(maxCount: Int, mode: String) {
        this.maxCount = maxCount
        context?.let {
            // An unrecognised mode leaves this empty, so the view gets an empty bucket list and no
            // bucket is opened.
            var list = listOf<GalleryFolder>()
            when (mode) {
                GalleryActivity.MODE_PHOTO -> {
                    list = FileUtils.getAllBucketsByType(it, FileUtils.FileType.IMAGE)
                }
                GalleryActivity.MODE_VIDEO -> {
                    list = FileUtils.getAllBucketsByType(it, FileUtils.FileType.VIDEO)
                }
                GalleryActivity.MODE_IMAGE_AND_VIDEO -> {
                    list = FileUtils.getAllBuckets(it)
                }
            }
            view?.addBucketList(list)
            if (list.isNotEmpty()) {
                // Reopens the bucket last saved by setBucket. If that bucket is no longer in the
                // list, the first bucket is used instead.
                val lastFolder = list.find { SharedPreferenceManager.lastGalleryFolderID == it.bucketId }
                if (lastFolder != null) {
                    view?.setBucketTitle(lastFolder.bucketName)
                    view?.initMediaByBucket(lastFolder.bucketId)
                } else {
                    view?.setBucketTitle(list[0].bucketName)
                    view?.initMediaByBucket(list[0].bucketId)
                }
                // Re-sends the selection after the bucket is loaded so already-selected files stay
                // marked.
                view?.notifyGallery(selectedMediaList.map { it.imageUri })
            }
        }
    }

    /**
     * Set bucket. This method will set title and init files in bucket.
     *
     * @param bucket bucket for showing.
     */
    fun setBucket(bucket: GalleryFolder?) {
        // A null bucket stores a null id, so the next initView falls back to the first bucket.
        SharedPreferenceManager.lastGalleryFolderID = bucket?.bucketId
        view?.setBucketTitle(bucket?.bucketName)
        view?.initMediaByBucket(bucket?.bucketId)
        view?.notifyGallery(selectedMediaList.map { it.imageUri })
        view?.hideBuckets()
    }

    /**
     * Call result callback with current [selectedMediaList].
     */
    fun send() {
        view?.sendResults(selectedMediaList)
    }
}
