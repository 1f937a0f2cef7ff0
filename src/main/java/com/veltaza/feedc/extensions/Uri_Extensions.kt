/*
 * Looks up the media store's data column for this URI through the app context. When no cursor or
 * no row comes back, it returns the URI's own path instead.
 */
package com.veltaza.feedc.extensions

import android.net.Uri
import android.provider.MediaStore

import com.veltaza.feedc.application.App

fun Uri.toPath(): String? {
    val proj = arrayOf(MediaStore.Images.Media.DATA)
    val cursor = App.appContext.contentResolver.query(this, proj, null, null, null)
    return try {
        if (cursor != null) {
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            else this.path
        } else this.path
    } finally {
        // Runs on every return path, so the cursor is closed even if reading the column throws.
        cursor?.close()
    }
}
