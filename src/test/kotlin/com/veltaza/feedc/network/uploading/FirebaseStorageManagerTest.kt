/*
 * Uploads a voice file through FirebaseStorageManager.uploadChatMedia, then checks that the URL
 * given to onComplete serves the same bytes with an audio/m4a content type. The listener's
 * callbacks set done, failure and url, and the test polls done before checking them.
 */
package com.veltaza.feedc.network.uploading

import android.net.Uri
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FirebaseStorageManagerTest {

    @Test
    fun anUploadedVoiceMessageIsServedBackFromTheUrlItGets() {
        TestApp.reset()
        // The bytes vary from one position to the next, so a truncated or reordered copy fails the
        // array comparison at the end.
        val bytes = ByteArray(50_000) { (it * 31 % 251).toByte() }
        val file = File(TestApp.app.cacheDir, "voice.m4a").apply { writeBytes(bytes) }
        val steps = CopyOnWriteArrayList<Double>()
        var url: Uri? = null
        var failure: String? = null
        var done = false
        FirebaseStorageManager.uploadChatMedia(Attachment().apply { type = "audio"; fileUri = Uri.fromFile(file) }, object : UploadingListener {
            override fun onError(error: String?, throwable: Throwable?) { done = true; failure = error ?: "failed" }
            override fun onProgress(progress: Double) { steps += progress }
            override fun onComplete(uploadedUrl: Uri?, attachment: Attachment) { done = true; url = uploadedUrl }
        })
        TestApp.waitUntil(what = "the upload") { done }
        assertEquals(null, failure)
        // Progress is reported as a percentage, and its last step must be exactly 100.
        assertEquals(100.0, steps.last(), 0.0)
        // The file is fetched straight from the returned URL, so the check covers what the storage
        // serves, not what the app holds.
        val served = URL(url.toString()).openConnection()
        assertEquals("audio/m4a", served.contentType)
        assertArrayEquals(bytes, served.getInputStream().use { it.readBytes() })
    }
}
