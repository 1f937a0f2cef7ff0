/*
 * Declares a callback that reports the new title when a posting stream's title changes.
 */
package com.veltaza.feedc.screens.livestream.posting

interface OnPostingStreamListener {
    fun onPostingStreamTitleChanged(title: String?)
}
