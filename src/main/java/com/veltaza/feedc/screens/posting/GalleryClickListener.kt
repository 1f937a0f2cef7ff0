/*
 * Click handler that asks for library permission. In the callback it hides the denied-permission
 * view and builds the gallery grid, in that order.
 */
package com.veltaza.feedc.screens.posting

import android.view.View
import android.widget.LinearLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.extensions.gone

class GalleryClickListener(private val activity: PostingActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        PermissionManager.requestLibraryPermission(activity) {
            activity.findViewById<LinearLayout>(R.id.denied_gallery_permission_view)?.gone()
            activity.initGalleryGrid()
        }
    }
}
