/*
 * Stands in for MediaStore with a single photo, an 8 by 6 red PNG in the app's cache folder.
 * install writes the file and then registers the provider. Image queries return one row, and every
 * file open returns that same photo, whatever the URI.
 */
package com.veltaza.feedc.posts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.veltaza.feedc.testing.TestApp
import org.robolectric.Robolectric
import java.io.File

/** The device's photo library as apps read it through MediaStore: one photo, a small red PNG. */
class PhotoLibrary : ContentProvider() {
    companion object {
        /**
         * The file object is rebuilt on each access, but its path never changes, so tests can
         * compare against its bytes.
         */
        val photo: File get() = File(TestApp.app.cacheDir, "photo.png")

        /** Puts the photo in the library, installed on the device. */
        fun install() {
            photo.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The file is written before registration, so the photo already exists when the first
            // query arrives.
            Robolectric.setupContentProvider(PhotoLibrary::class.java, MediaStore.AUTHORITY)
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID)).apply {
            // Only image URIs get a row. Width and height are 8 and 6 and the id is 1, while every
            // other requested column gets the same fixed number.
            if ("images" in uri.pathSegments) addRow(projection!!.map { mapOf(MediaStore.MediaColumns._ID to 1L, MediaStore.MediaColumns.WIDTH to 8, MediaStore.MediaColumns.HEIGHT to 6)[it] ?: 1_700_000_000L })
        }
    override fun getType(uri: Uri) = "image/png"
    /**
     * Opens the one photo read-only, whatever URI or mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
