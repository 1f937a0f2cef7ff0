/*
 * Invoked through the permission request made by CreateAttachmentsClickListener, it hides the
 * denied-permission view and then builds the fragment's gallery grid.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.widget.LinearLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.gone

class GalleryPermissionCallback(private val listener: CreateAttachmentsClickListener) : () -> Unit {
    override fun invoke() {
        listener.fragment.requireView().findViewById<LinearLayout?>(R.id.denied_gallery_permission_view)?.gone()
        listener.fragment.initGalleryGrid()
    }
}
