package com.veltaza.feedc.screens.gallery

import android.net.Uri

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.GalleryFolder

/**
 * The view layer for [GalleryPresenter].
 */
interface GalleryView : BaseView {

    /**
     * Show buckets in root view.
     */
    fun expandBuckets()

    /**
     * Hide buckets in root view.
     */
    fun hideBuckets()

    /**
     * Init bucket list in root view.
     */
    fun initBucketList()

    /**
     * Add bucket list in root view.
     *
     * @param buckets bucket list for display.
     */
    fun addBucketList(buckets: List<GalleryFolder>)

    /**
     * Set current bucket title.
     *
     * @param title bucket title for display.
     */
    fun setBucketTitle(title: String?)

    /**
     * Show files of current bucket.
     *
     * @param bucketId id of current bucket for search media.
     */
    fun initMediaByBucket(bucketId: String?)

    /**
     * Set selected count in root view.
     *
     * @param count selected count.
     */
    fun setSelectedCount(count: Int)

    /**
     * Update media in current bucket view.
     *
     * @param selectedUri selected files uri's.
     */
    fun notifyGallery(selectedUri: List<Uri?>)

    /**
     * Close view and call result callback.
     *
     * @param mediaList selected media for sending.
     */
    fun sendResults(mediaList: ArrayList<GalleryFile>)
}
