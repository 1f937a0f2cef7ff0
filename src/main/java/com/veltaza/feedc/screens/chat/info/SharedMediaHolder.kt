/*
 * Binds one cell of the shared media grid and opens the media viewer when the cell is tapped. bind
 * sets the cell height to a third of the screen width to match the three-column grid, and loads
 * the thumbnail or the full URL. On a click it turns the whole list into MediaViewerModel items
 * and passes the index of this cell within that converted list.
 */
package com.veltaza.feedc.screens.chat.info

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.utils.ImageUtils
import kotlinx.android.extensions.LayoutContainer

class SharedMediaHolder(private val context: Context, override val containerView: View) : BaseViewHolder(containerView), LayoutContainer {

    private var media: Attachment? = null

    fun bind(mediaShared: Attachment?, mediaList: List<Attachment>?) {

        media = mediaShared

        itemView.setHeightPX(getScreenWidth() / 3)

        // The thumbnail is preferred, and the full URL is the fallback when there is none.
        if (media?.thumbnail != null) {
            ImageUtils.loadImage(containerView.findViewById<ImageView?>(R.id.image), media?.thumbnail)

        } else ImageUtils.loadImage(containerView.findViewById<ImageView?>(R.id.image), media?.url)

        itemView.setOnClickListener {
            // Navigation needs a BaseActivity context; with any other context the click is
            // ignored.
            if (context is BaseActivity<*>) {
                val parsedModels = mediaList
                        // Keeping only attachments with a type
                        ?.filter { it.type != null }
                        // Mapping into media viewer model based on type
                        ?.map {
                            MediaViewerModel().also { model ->
                                model.url = it.url
                                // The lowercase type must match a MediaType constant name once
                                // uppercased, such as "image" becoming "IMAGE", or valueOf throws
                                // IllegalArgumentException.
                                model.mediaType = MediaType.valueOf(it.type!!.uppercase()).value
                                // Only an exact "stream" format marks the item as a stream.
                                model.isStream = it.format == "stream"
                            }
                        }

                // Position within the filtered list: typed attachments before this cell.
                val viewerPosition = mediaList
                        ?.take(maxOf(adapterPosition, 0))
                        ?.count { it.type != null } ?: adapterPosition

                // Example: for [typed, untyped, typed] and the cell at 2, take(2) holds one typed
                // item, so the viewer opens at index 1. The maxOf guards a -1 position, and a null
                // list falls back to adapterPosition.
                NavigationManager.getInstance(context)
                        .navigateToMediaViewer(parsedModels ?: emptyList(), viewerPosition, itemView)
            }
        }
    }

    /**
     * The image is cleared through ImageUtils before the base class handles recycling, so a reused
     * cell does not show the old picture.
     */
    override fun onViewHolderRecycled() {
        ImageUtils.clearResources(containerView.findViewById<ImageView?>(R.id.image))

        super.onViewHolderRecycled()
    }
}
