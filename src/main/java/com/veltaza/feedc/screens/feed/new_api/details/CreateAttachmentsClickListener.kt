/*
 * On click, requests library permission for the fragment's activity and passes a
 * GalleryPermissionCallback that builds the gallery grid when invoked.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.view.View
import com.veltaza.feedc.application.PermissionManager

class CreateAttachmentsClickListener(val fragment: PostDetailsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        PermissionManager.requestLibraryPermission(fragment.parentActivity, GalleryPermissionCallback(this))
    }
}
