/*
 * Callback for an image operation: a nullable Uri on success, or a nullable message on error.
 */
package com.veltaza.feedc.network

import android.net.Uri

interface CompletionImageListener {
    fun onSuccess(downLoadUri: Uri?)
    fun onError(error: String?)
}
