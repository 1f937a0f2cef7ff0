/*
 * Holds the ordered attachments of a post being composed and binds each one as a link row or a
 * media row, chosen by the item's linkType. Every list change goes through notifyGallery, which
 * rebinds all rows and reports the remaining file URIs to the listener. Tapping a row stores its
 * position in executePosition through selectMediaCursor, so a later crop result replaces that
 * item. Otherwise executePosition equals the item count and the result is appended. Each mutation
 * then sets executePosition back to the count. The RecyclerView captured on attachment is passed
 * to new holders and to every listener callback.
 */
package com.veltaza.feedc.screens.posting

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.posting.holder.LinkMediaHolder
import com.veltaza.feedc.screens.posting.holder.PostMediaHolder
import com.veltaza.feedc.utils.FileUtils

class PostingMediaAdapter(
    private val context: Context,
    var onPostingMediaListener: OnPostingMediaListener?
) :
    HoldersAdapter<BaseViewHolder>(context) {
    private var recyclerView: RecyclerView? = null
    val mediaList = mutableListOf<PostLink>()

    // Position a cropped media replaces; equal to itemCount means it is appended
    private var executePosition: Int? = itemCount

    companion object {
        const val MEDIA = -1
        const val LINK = -2
    }

    override fun getItemId(position: Int): Long {
        // Builds a stable id from the hash of the attachment ID; items without an ID fall back to
        // the base class id.
        return mediaList[position].attachmentId?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == LINK) {
            LinkMediaHolder(
                context,
                LayoutInflater.from(context).inflate(R.layout.item_posting_link, parent, false)
            )
        } else {
            PostMediaHolder(
                context,
                recyclerView,
                LayoutInflater.from(context).inflate(
                    R.layout.item_posting_multiply_media,
                    parent,
                    false
                ),
                onPostingMediaListener
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = mediaList[position]
        // Compares the item's linkType with MediaType.LINK's value; any other value is shown as a
        // media row.
        return if (item.linkType == MediaType.LINK.value) LINK else MEDIA
    }

    override fun getItemCount() = mediaList.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = mediaList[position]
        if (holder is PostMediaHolder) {
            // Both media callbacks do the same thing: they record this position as the crop target
            // and report the item as selected.
            holder.bind(item, position, itemCount, {
                selectMediaCursor(item, position)
            }, {
                selectMediaCursor(item, position)
            })
        }
        if (holder is LinkMediaHolder) {
            // Marks the link as the target, asks the listener to take it back through
            // addLinkToText with true, then selects it again; mediaList itself is not changed
            // here.
            holder.bind(item, position, itemCount, { attachement ->
                selectMediaCursor(attachement, position)
                removeLink(attachement)
                selectMediaCursor(attachement, position)
            })
        }
    }

    fun notifyGallery() {
        notifyDataSetChanged()
        onPostingMediaListener?.onMediaListSelected(recyclerView, mediaList.mapNotNull { it.fileUri })
    }

    fun add(media: PostLink) {
        mediaList.add(media)
        notifyGallery()

        // Reset after notifying, so a crop that follows appends instead of replacing.
        executePosition = itemCount
    }

    fun remove(attachmentID: String?) {
        val iterator = mediaList.iterator()
        while (iterator.hasNext()) {
            // Removes every match, not just the first; a null ID matches each item whose
            // attachmentId is null.
            if (iterator.next().attachmentId == attachmentID) {
                iterator.remove()
            }
        }

        notifyGallery()
        executePosition = itemCount
    }

    fun removeLink(link: PostLink) {
        onPostingMediaListener?.addLinkToText(link.url, true, recyclerView, link)
    }

    fun onImageCropped(data: Uri) {
        val galleryFile = GalleryFile()
        galleryFile.imageUri = data
        FileUtils.createMediaModelFromGalleryFile(context, galleryFile, MediaType.PHOTO)?.also {
            // Example: with 3 items, tapping index 1 sets executePosition to 1, so the crop
            // replaces index 1 and executePosition then returns to 3. With no tap it is already 3,
            // and the crop is appended. If no model can be built, nothing changes and
            // executePosition keeps its value.
            executePosition?.also { position ->
                if (position == itemCount) {
                    add(it)
                } else {
                    mediaList[position] = it
                    notifyGallery()
                }

                onPostingMediaListener?.onMediaCropped(recyclerView, it)
            }
            executePosition = itemCount
        }
    }


    fun onVideoCropped(uri: Uri?, enableCompress: Boolean) {
        val galleryFile = GalleryFile()
        galleryFile.imageUri = uri
        FileUtils.createMediaModelFromGalleryFile(context, galleryFile, MediaType.VIDEO)?.also {
            executePosition?.also { position ->
                if (position == itemCount) {
                    add(it)
                } else {
                    mediaList[position] = it
                    notifyGallery()
                }

                onPostingMediaListener?.onMediaCropped(recyclerView, it)
            }
            executePosition = itemCount
        }
    }
    

    fun clear() {
        mediaList.clear()
        notifyGallery()
        executePosition = itemCount
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Stays null until the adapter is attached; listener calls made before then receive null.
        this.recyclerView = recyclerView
    }

    fun selectMediaCursor(attachment: PostLink?, position: Int) {
        executePosition = position
        attachment?.let {
            onPostingMediaListener?.selectMedia(recyclerView, it)
        }
    }

    fun deselectCover() {
        mediaList.forEach {
            it.isCover = false
        }
        // Rebinds all rows without calling the listener, unlike notifyGallery.
        notifyDataSetChanged()
    }

    fun findMediaForLocalID(localID: String?) = mediaList.find {
        it.attachmentId == localID
    }

    fun deselectMediaCursor() {
        mediaList.forEach {
            it.isSelected = false
        }
        notifyDataSetChanged()
    }

    fun updateUploadingProgress(attachmentId: String?, progress: Int) {
        (holders.filterIsInstance<PostMediaHolder>().find {
            it.media?.attachmentId == attachmentId
        })?.updatePostingProgress(progress)
    }
}
