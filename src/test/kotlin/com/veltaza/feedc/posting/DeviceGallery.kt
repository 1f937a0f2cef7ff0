/*
 * Stands in for the device's MediaStore in tests, answering queries, type lookups and file opens
 * for photos and videos that a test adds. The add functions write real files into the app's cache
 * folder and record an entry in one list that lives in the companion object. Every provider
 * instance reads that same list. The first entry gets id 1, and each new entry gets the next id.
 * Queries return entries newest first, so the last one added is the first row a picker sees. Call
 * install before adding anything, because it empties the list and registers the provider.
 */
package com.veltaza.feedc.posting

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.veltaza.feedc.testing.TestApp
import org.robolectric.Robolectric
import java.io.File
import kotlin.random.Random

/**
 * The device's media library as apps see it through MediaStore (authority "media"): the photos and videos a test
 * puts there, with their folder (bucket), size, date and type, and their bytes to read.
 */
class DeviceGallery : ContentProvider() {
    /**
     * One library entry. The width and height are reported as stored, and for videos they are
     * fixed at 640 by 360 rather than read from the file.
     */
    private class Item(val id: Long, val video: Boolean, val file: File, val bucket: String, val width: Int, val height: Int)

    companion object {
        /**
         * Shared by all provider instances, since Robolectric creates the instance while the tests
         * add entries through the companion.
         */
        private val items = mutableListOf<Item>()

        /** An empty library, installed on the device. */
        fun install() {
            // Emptying the list first keeps ids starting at 1 and keeps entries from an earlier
            // test out of this one.
            items.clear()
            Robolectric.setupContentProvider(DeviceGallery::class.java, MediaStore.AUTHORITY)
        }

        /** A photo of one colour, as a PNG; newer items come first in the gallery. */
        fun addPhoto(color: Int, width: Int = 64, height: Int = 48, bucket: String = "Camera"): Uri {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(color) }
            // The file name uses the current count, so photos added at counts 0 and 1 become
            // photo0.png and photo1.png and never overwrite each other.
            val file = File(TestApp.app.cacheDir, "photo${items.size}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The id is the count plus one, so it matches the entry's position in the list counted
            // from 1.
            return add(Item(items.size + 1L, false, file, bucket, width, height))
        }

        /** A video file of the given size (its bytes are not decoded by the upload). */
        fun addVideo(bytes: Int, bucket: String = "Camera"): Uri {
            val file = File(TestApp.app.cacheDir, "video${items.size}.mp4")
            // The random generator is seeded with the size, so a given size always yields the same
            // bytes, which tests can re-read through file().
            file.writeBytes(Random(bytes).nextBytes(bytes))
            return add(Item(items.size + 1L, true, file, bucket, 640, 360))
        }

        fun file(uri: Uri): File = find(uri).file

        private fun add(item: Item): Uri {
            items += item
            // Photos and videos get different collection URIs, and query tells them apart by the
            // word "video" in the path. For example, the second photo gets the images URI ending
            // in /2.
            return ContentUris.withAppendedId(if (item.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id)
        }

        /**
         * Compares only the trailing id and ignores whether the URI is for images or videos. An
         * unknown id makes first throw.
         */
        private fun find(uri: Uri): Item = items.first { it.id == ContentUris.parseId(uri) }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The video collection URI has a "video" path segment and the images URI does not, so this
        // picks one kind of entry per query.
        val video = "video" in uri.pathSegments
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(columns)
        // Any selection is treated as a bucket filter on the first argument, whatever its text.
        // The list is reversed so that higher, newer ids come first.
        items.filter { it.video == video && (selection == null || it.bucket == args?.firstOrNull()) }.reversed().forEach { item ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> item.id
                    MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> item.bucket
                    // The date grows with the id, so sorting by date agrees with the newest-first
                    // order.
                    MediaStore.MediaColumns.DATE_MODIFIED -> 1_700_000_000L + item.id
                    MediaStore.MediaColumns.WIDTH -> item.width
                    MediaStore.MediaColumns.HEIGHT -> item.height
                    MediaStore.MediaColumns.DURATION -> 3_000L
                    else -> null
                }
            })
        }
        // Columns it doesn't know come back as null rather than causing an error.
        return cursor
    }

    /**
     * Looked up by id, so a URI with no matching entry throws.
     */
    override fun getType(uri: Uri): String = if (find(uri).video) "video/mp4" else "image/png"

    /**
     * Ignores the requested mode and always opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(find(uri).file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
