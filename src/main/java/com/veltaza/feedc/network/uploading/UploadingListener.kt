/*
 * Reports one attachment upload's progress, its failure, or the uploaded Uri with its attachment.
 */
package com.veltaza.feedc.network.uploading

import android.net.Uri

import com.veltaza.feedc.models.Attachment

interface UploadingListener {
    fun onError(error: String?, throwable: Throwable? = null)
    fun onProgress(progress: Double)
    fun onComplete(uploadedUrl: Uri?, attachment: Attachment)
}
