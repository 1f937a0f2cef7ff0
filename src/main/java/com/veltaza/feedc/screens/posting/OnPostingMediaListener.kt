/*
 * Media and link callbacks of the posting screen, each taking a nullable RecyclerView.
 */
package com.veltaza.feedc.screens.posting

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.models.PostLink

interface OnPostingMediaListener {

    fun selectMedia(recyclerView: RecyclerView?, media: PostLink)
    fun onMediaListSelected(recyclerView: RecyclerView?, fileUris: List<Uri>)
    fun cropMedia(recyclerView: RecyclerView?, media: PostLink?)
    fun onMediaCropped(recyclerView: RecyclerView?, media: PostLink)
    fun onMediaRemoved(recyclerView: RecyclerView?, attachmentID: String?)
    /**
     * toEnd defaults to true, but it precedes a parameter without a default, so callers can omit
     * it only by naming the later arguments.
     */
    fun addLinkToText(url: String?, toEnd: Boolean = true, recyclerView: RecyclerView?, attachement: PostLink?)

}
