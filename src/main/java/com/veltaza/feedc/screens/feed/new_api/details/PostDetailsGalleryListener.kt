/*
 * Passes gallery picker events to the post details fragment. The camera tile opens the camera,
 * deselecting an image drops its attachment, and selecting a file adds it as a video or an image
 * based on its URI.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.content.Context
import android.net.Uri
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.gallery.GalleryAdapter
import com.veltaza.feedc.utils.FileUtils

class PostDetailsGalleryListener(
    var context: Context,
    var fragment: PostDetailsFragment
) : GalleryAdapter.OnImageSelectedListener {
    override fun onCameraClicked() {
        fragment.openCamera()
    }

    override fun onImageRemoved(uri: Uri?) {
        // Matching is by fileUri. If no attachment has that URI, remove receives a null ID.
        val cell = fragment.commentAttachmentsAdapter?.mediaList?.find { it.fileUri == uri }
        fragment.commentAttachmentsAdapter?.remove(cell?.attachmentId)
    }

    override fun onImageSelected(file: GalleryFile?) {
        file?.imageUri?.let {
            // Video is checked before image. A file that is neither is not attached, but the
            // analytics event is still sent.
            if (FileUtils.isVideoFile(context,  it)) {
                fragment.addVideo(file, true)
            } else if (FileUtils.isImageFile(context, it)) {
                fragment.addImage(file)
            }
            AnalyticsManager.getInstance(context)?.sendGeneralEvent("Media from gallery", "Post View", null)
        }
    }
}
