/*
 * Base bottom bar built on BaseTransientBottomBar: its view gets a transparent background and 8dp
 * padding on all four sides, so the supplied content view sets the visible look.
 */
package com.veltaza.feedc.base

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.veltaza.feedc.extensions.dp2px
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback

abstract class BaseSnackBar(parent: ViewGroup, content: View, callback: ContentViewCallback)
       : BaseTransientBottomBar<BaseSnackBar>(parent, content, callback) {
    init {
        view.setBackgroundColor(Color.TRANSPARENT)
        view.setPadding(context.resources.dp2px(8f), context.resources.dp2px(8f), context.resources.dp2px(8f), context.resources.dp2px(8f))
    }
}
