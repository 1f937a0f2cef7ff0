/*
 * Drives the posting screen end to end under Robolectric, with a test server behind it. Each test
 * signs up, opens the posting screen from the main screen's middle tab, and builds content: text
 * with mentions and hashtags, photos, a video, a poll, or a link. It then publishes through
 * publishAndFindOnProfile, which checks that the post appears on the profile tab. Media comes from
 * DeviceGallery, which is reset before every test. The camera, the video decoder and the extractor
 * are fed by hand, because Robolectric has none of them. Results are checked against what the
 * server returns, often by downloading the served bytes.
 */
package com.veltaza.feedc.posting

import android.Manifest
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import com.aigestudio.wheelpicker.WheelPicker
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.veltaza.feedc.utils.view.PollCreationView
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Environment
import android.widget.VideoView
import com.veltaza.feedc.utils.videotrimmer.trimer.VideoTrimActivity
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.view.AdvancedPostingWidget
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.net.URL

/**
 * The fixed screen qualifiers give every test the same layout size, so lists lay out the same
 * cells that the taps below expect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PostingJobsTest {

    /**
     * The order matters: TestApp is reset first, then permissions are granted on the app it
     * provides, and last the gallery is registered empty.
     */
    @Before
    fun fresh() {
        TestApp.reset()
        // The user allows what the app asks for: location on start, the photo library, camera and microphone.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        DeviceGallery.install()
    }

    /** A title, text with a mention and a hashtag picked from the suggestions; "Publish"; the post is on my profile. */
    @Test
    fun writeAndPublishPost() {
        // Annika and her post with #parkside are created first, so that Tess's mention and hashtag
        // suggestions have something to offer.
        val annika = TestApp.signUp(firstName = "Annika")
        PostingRepository.updatePost(PostModel().apply { title = "Park day"; text = "At #parkside" }, PostingRepository.PostingStatus.CREATE).blockingGet()
        // The reset is followed by Tess's sign-up. Annika's account is still expected to be found,
        // as the mention assertion below shows.
        TestApp.reset()
        TestApp.signUp(firstName = "Tess")
        val posting = openPosting()

        title(posting, "Sunday walk")
        val field = widget(posting).currentTextField!!
        type(field, "Out with @Anni")
        // The suggestions are loaded asynchronously, so the test waits until the popup's list has
        // at least one entry before picking it.
        TestApp.waitUntil(what = "the mention suggestions") { (suggestions()?.adapter?.count ?: 0) > 0 }
        // The row view is built by the adapter itself, so the click goes through the same item
        // listener that a real tap would trigger.
        suggestions()!!.let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        type(field, "#park")
        TestApp.waitUntil(what = "the hashtag suggestions") { (suggestions()?.adapter?.count ?: 0) > 0 }
        suggestions()!!.let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }

        val post = publishAndFindOnProfile(posting, "Sunday walk")
        // The post's text is passed as the assertion message, so a failure shows what was actually
        // published.
        assertTrue(post.text, "Annika" in post.text!! && "#parkside" in post.text!!)
        assertEquals(annika.id.toString(), post.mentions?.single()?.mentionId)
    }

    /** Two photos picked in the gallery screen and one taken with the camera screen, published with the post. */
    @Test
    fun addPhotosFromGalleryAndCamera() {
        // Red is added first and gets id 1. Blue gets id 2, so it is the newest and shows first in
        // the gallery grid.
        DeviceGallery.addPhoto(Color.RED)
        val blue = DeviceGallery.addPhoto(Color.BLUE)
        TestApp.signUp()
        val posting = openPosting()
        title(posting, "Colours")

        posting.findViewById<View>(R.id.attachments_icon)!!.performClick()
        TestApp.settle()
        posting.findViewById<View>(R.id.gallery)!!.performClick()
        val gallery = TestApp.next<GalleryActivity>()
        TestApp.settle()
        val grid = gallery.findViewById<RecyclerView>(R.id.gallery)!!
        // Blue is tapped before red, so blue is the first attachment, which the byte check at the
        // end relies on.
        tap(grid, 0)
        tap(grid, 1)
        assertEquals("2", gallery.findViewById<TextView>(R.id.counter)!!.text.toString())
        gallery.findViewById<View>(R.id.send_button)!!.performClick()
        // Finishing the gallery brings the posting screen back to the front with the selection.
        TestApp.finishTop()
        TestApp.settle()

        posting.findViewById<View>(R.id.attachments_icon)!!.performClick()
        TestApp.settle()
        // The first cell of the posting screen's inline gallery list opens the camera screen.
        tap(posting.findViewById(R.id.gallery_list)!!, 0)
        val camera = TestApp.next<CameraActivity>()
        takePicture(camera)
        TestApp.waitUntil(what = "the camera to return the photo") { camera.isFinishing }
        TestApp.finishTop()
        // The test waits for all three media to have a server URL, because publishing earlier
        // would send them without one.
        TestApp.waitUntil(what = "the photos to upload") { widget(posting).allMediaList.let { list -> list.size == 3 && list.all { it.url != null } } }

        val post = publishAndFindOnProfile(posting, "Colours")
        assertEquals(3, post.mediaAttachments.size)
        // The newest photo comes first in the gallery and was picked first; the server serves its bytes.
        assertTrue(URL(post.mediaAttachments[0].url).readBytes().contentEquals(DeviceGallery.file(blue).readBytes()))
    }

    /** A gallery video sent in chunks, trimmed in the trim screen and sent again; the kept part is served once published. */
    @Test
    fun addVideo() {
        // A 2,500,000-byte video, of which the trimmer later keeps the first 1,500,000 bytes.
        val video = DeviceGallery.addVideo(2_500_000)
        TestApp.signUp()
        val posting = openPosting()
        title(posting, "Waves")
        posting.findViewById<View>(R.id.attachments_icon)!!.performClick()
        TestApp.settle()
        // Position 1 skips the camera cell at position 0, so this taps the only library item,
        // which is the video.
        tap(posting.findViewById(R.id.gallery_list)!!, 1)
        TestApp.waitUntil(what = "the video to upload") { widget(posting).allMediaList.singleOrNull()?.isVideoUploaded == true }

        // The test selects the attached video before the crop icon is tapped, so that the trim
        // screen opens for it.
        tap(widget(posting).getCurrentMediaList()!!, 0)
        posting.findViewById<View>(R.id.crop_icon)!!.performClick()
        val trim = TestApp.next<VideoTrimActivity>()
        // The device's decoder prepares the preview: a 3 s video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("preview"), ShadowMediaPlayer.MediaInfo(3000, 0))
        val player = MediaPlayer().apply { setDataSource("preview"); prepare() }
        // The VideoView's prepared listener is called by hand, because Robolectric never prepares
        // the view's own player.
        shadowOf(trim.findViewById<VideoView>(R.id.trimmer_video)!!).onPreparedListener.onPrepared(player)
        trim.findViewById<View>(R.id.trimmer_save)!!.performClick()
        // The trimmer copies the video to a file and cuts it on another thread once the main thread (paused here)
        // has taken the copy: the device's extractor gives the samples of that file, the part of the video kept.
        val kept = DeviceGallery.file(video).readBytes().copyOf(1_500_000)
        val folder = trim.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        // The deadline is 10 seconds (10,000,000,000 ns) for the trimmer to write its copy.
        val end = System.nanoTime() + 10_000_000_000
        var origin: File? = null
        // The loop polls every 5 ms for the trimmer's "origin_" copy. If none appears in time, the
        // !! below fails.
        while (origin == null && System.nanoTime() < end) origin = folder.listFiles()?.firstOrNull { it.name.startsWith("origin_") }.also { Thread.sleep(5) }
        // The maximum input size is set to the whole sample, so the trimmer's read buffer fits the
        // single 1,500,000-byte sample.
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, kept.size) }
        // The track is registered under the copy's exact path, because that is the path the
        // trimmer opens.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(origin!!.path), format, kept)
        TestApp.waitUntil(what = "the trimmed video") { trim.isFinishing }
        TestApp.finishTop()
        TestApp.waitUntil(what = "the trimmed video to upload") {
            // The test waits for a file URI, not the gallery's content URI, so that it knows the
            // trimmed file replaced the original before its upload finished.
            widget(posting).allMediaList.singleOrNull()?.let { it.fileUri?.scheme == "file" && it.isVideoUploaded } == true
        }

        val shown = publishAndFindOnProfile(posting, "Waves").mediaAttachments.single()
        // The served file is found by its upload id rather than the attachment URL, and must equal
        // the kept bytes exactly.
        assertTrue(URL("${TestApp.url}media/video/${shown.uploadID}.mp4").readBytes().contentEquals(kept))
    }

    /** A poll with two answers and a three-day length, published with the post. */
    @Test
    fun addPoll() {
        TestApp.signUp()
        val posting = openPosting()
        title(posting, "Best season?")
        posting.findViewById<View>(R.id.poll_icon)!!.performClick()
        TestApp.settle()
        // The poll editor is the only PollCreationView among the posting widget's direct children,
        // so single() fails if there are none or several.
        val poll = (0 until widget(posting).childCount).map { widget(posting).getChildAt(it) }.filterIsInstance<PollCreationView>().single()
        val options = poll.findViewById<ViewGroup>(R.id.poll_creation_options)!!
        (options.getChildAt(0) as EditText).setText("Summer")
        (options.getChildAt(1) as EditText).setText("Winter")
        poll.findViewById<View>(R.id.poll_creation_length)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 3 of the days wheel is expected to mean a three-day length, as the end-date
        // check below asserts.
        dialog.findViewById<WheelPicker>(R.id.days_picker)!!.setSelectedItemPosition(3, false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.settle()
        // The time is taken in seconds right after the dialog closes, as the reference point for
        // the poll's length.
        val published = System.currentTimeMillis() / 1000

        val shown = publishAndFindOnProfile(posting, "Best season?").pollsList.single()
        assertEquals(listOf("Summer", "Winter"), shown.pollAnswers!!.map { it.text })
        // The end date is read with a numeric zone offset, so the instant is correct whatever zone
        // the server writes.
        val ends = OffsetDateTime.parse(shown.endDate, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toEpochSecond()
        // The expected end is the publish time plus 259,200 s (3 × 24 × 3600), with up to 120 s
        // allowed between picking the length and the server stamping it.
        assertEquals(published + 3 * 24 * 3600.0, ends.toDouble(), 120.0)
    }

    /** A pasted link gets its preview from the page; the preview image is re-hosted when the post is published. */
    @Test
    fun addLinkWithPreview() {
        // Port 0 lets the system choose a free port. The base URL is then built from the port it
        // actually got.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${site.address.port}"
        val picture = ByteArray(300) { it.toByte() }
        // The page's title and og:image are where the preview's title and image come from, and the
        // image points back at this same server.
        site.createContext("/article") { it.reply("text/html", "<html><head><title>Tides explained</title><meta property=\"og:image\" content=\"$base/tide.png\"></head></html>".toByteArray()) }
        site.createContext("/tide.png") { it.reply("image/png", picture) }
        site.start()
        try {
            TestApp.signUp()
            val posting = openPosting()
            title(posting, "Reading")
            type(widget(posting).currentTextField!!, "$base/article")
            // The test waits for a media item titled from the page, which shows that the preview
            // was fetched.
            TestApp.waitUntil(what = "the link preview") { widget(posting).allMediaList.any { it.title == "Tides explained" } }
            // Once the preview is made, the pasted URL is removed from the text field.
            assertEquals("", widget(posting).currentTextField!!.text.toString())
            TestApp.settle()

            val link = publishAndFindOnProfile(posting, "Reading").linksAttachments.single()
            assertEquals("$base/article", link.url)
            // The image is now served from the app's server, not from the page's site, and it must
            // still have the site's bytes.
            assertTrue(link.image!!.startsWith(TestApp.url))
            assertTrue(URL(link.image).readBytes().contentEquals(picture))
        } finally {
            // The local site is stopped even if an assertion fails, so its port does not stay open
            // into later tests.
            site.stop(0)
        }
    }

    /** A photo shared from another app opens the posting screen with it, and it is published. */
    @Test
    fun postMediaSharedFromAnotherApp() {
        val photo = DeviceGallery.addPhoto(Color.YELLOW)
        TestApp.signUp()
        // A share intent carries the photo's content URI. The app resolves it through
        // DeviceGallery.
        TestApp.launch(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo))
        // The posting screen is given up to 30 s to open, because the app starts from scratch to
        // handle the share.
        val posting = TestApp.next<PostingActivity>(30_000)
        title(posting, "Shared")
        TestApp.waitUntil(what = "the shared photo to upload") { widget(posting).allMediaList.singleOrNull()?.url != null }

        val post = publishAndFindOnProfile(posting, "Shared")
        assertTrue(URL(post.mediaAttachments.single().url).readBytes().contentEquals(DeviceGallery.file(photo).readBytes()))
    }

    /** Rule: Publish asks for a title first, then for some content, and keeps the screen open. */
    @Test
    fun publishNeedsTitleThenContent() {
        TestApp.signUp()
        val posting = openPosting()
        // Publishing with no title has to show the title error first.
        posting.findViewById<View>(R.id.posting_next)!!.performClick()
        TestApp.waitUntil(what = "the title error") { TestApp.shown(K.string.createPostAddTitle()).isNotEmpty() }
        title(posting, "Nothing yet")
        posting.findViewById<View>(R.id.posting_next)!!.performClick()
        // With a title but no content, the second error is the minimum-length message.
        TestApp.waitUntil(what = "the content error") { TestApp.shown(K.string.errorPostMinChar()).isNotEmpty() }
        assertFalse(posting.isFinishing)
    }

    /** Error: the server fails the publishing; the posting screen comes back with the post, published at the retry. */
    @Test
    fun failedPublishReopensThePost() {
        TestApp.signUp()
        val posting = openPosting()
        title(posting, "Second try")
        type(widget(posting).currentTextField!!, "Hello again")
        TestApp.settle()
        // The server is taken down before publishing, so the publish fails after the posting
        // screen has already closed.
        TestApp.server.setDown(true)
        posting.findViewById<View>(R.id.posting_next)!!.performClick()
        TestApp.finishTop()
        // After the failure, a new posting screen opens, and the post has to be loaded back into
        // it.
        val again = TestApp.next<PostingActivity>()
        // The server is back up before the retry, so the second publish succeeds.
        TestApp.server.setDown(false)
        TestApp.waitUntil(what = "the post back in the editor") { again.findViewById<TextView>(R.id.posting_title)!!.text.toString() == "Second try" }
        TestApp.settle()
        assertTrue("Hello again" in publishAndFindOnProfile(again, "Second try").text!!)
    }

    /**
     * Sends a 200 response with the exact body length. Closing the body stream ends the exchange.
     */
    private fun HttpExchange.reply(type: String, body: ByteArray) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /**
     * Launches the app, waits up to 30 s for the main screen to settle, and opens the posting
     * screen from the middle tab (index 2).
     */
    private fun openPosting(): PostingActivity {
        TestApp.launchApp()
        val main = TestApp.next<MainActivity>(30_000)
        TestApp.settle(30_000)
        main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(2)!!.select()
        val posting = TestApp.next<PostingActivity>()
        TestApp.settle()
        return posting
    }

    private fun widget(posting: PostingActivity) = posting.findViewById<AdvancedPostingWidget>(R.id.posting_widget)!!

    /**
     * Settles after setting the title, so the screen's listeners have handled the change before
     * the next step.
     */
    private fun title(posting: PostingActivity, title: String) {
        posting.findViewById<TextView>(R.id.posting_title)!!.text = title
        TestApp.settle()
    }

    /** Types at the cursor, as the keyboard does. */
    private fun type(field: MentionsEditText, s: String) {
        field.requestFocus()
        // The selection start is -1 when the field has no cursor, so it is clamped to 0 to insert
        // at the start instead of failing.
        field.text!!.insert(field.selectionStart.coerceAtLeast(0), s)
    }

    private fun tap(list: RecyclerView, position: Int) {
        // Only cells already laid out have a view holder, so the !! fails for a position that is
        // off screen.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestApp.settle()
    }

    /** The suggestions popup under the text field, when it shows. */
    private fun suggestions(): ListView? =
        shadowOf(TestApp.app).latestPopupWindow?.takeIf { it.isShowing }?.contentView as? ListView

    /**
     * The camera hardware delivers a JPEG after the shutter: what CameraView's engine hands to its listeners once a
     * picture is taken (Robolectric has no camera to take it).
     */
    private fun takePicture(camera: CameraActivity) {
        // The shutter is pressed first, so the activity is waiting for a picture when the result
        // arrives.
        camera.findViewById<View>(R.id.record_button)!!.performClick()
        val bytes = ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The stub's constructor is not public, so it is opened by reflection before its fields
        // are filled with a 32 by 32 green JPEG.
        val stub = PictureResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance().apply {
            data = bytes; size = Size(32, 32); format = PictureFormat.JPEG; facing = Facing.BACK
        }
        val view = camera.findViewById<CameraView>(R.id.cameraView)!!
        // The private callbacks object is what hands a taken picture to the view's listeners, so
        // dispatching to it looks like the camera finishing a shot.
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(view)
        callbacks.javaClass.getMethod("dispatchOnPictureTaken", PictureResult.Stub::class.java).apply { isAccessible = true }.invoke(callbacks, stub)
    }

    /** Publishes, goes back to the main screen and opens my profile, where the post must show. */
    private fun publishAndFindOnProfile(posting: PostingActivity, title: String): PostModel {
        // A valid post closes the posting screen straight away. The assertion fails if the screen
        // stays open.
        posting.findViewById<View>(R.id.posting_next)!!.performClick()
        assertTrue(posting.isFinishing)
        // The top activity returned after finishing has to be the main screen.
        val main = TestApp.finishTop() as MainActivity
        TestApp.settle()
        // Tab index 4 is the profile tab.
        main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(4)!!.select()
        var shown: PostModel? = null
        // The first shown post with this title is stored in the lambda, so it can be returned once
        // the wait succeeds.
        TestApp.waitUntil(what = "the post on my profile") { shown = shownPosts(main).firstOrNull { it.title == title }; shown != null }
        return shown!!
    }

    /** The posts of the feed cells on screen. */
    private fun shownPosts(activity: Activity): List<PostModel> {
        // Walks the whole view tree and collects every RecyclerView, including nested ones.
        fun lists(v: View): List<RecyclerView> = when (v) {
            is RecyclerView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Only lists that are shown count. The result contains only cells held by a PostHolder,
        // taking each one's post.
        return lists(activity.window.decorView).filter { it.isShown }.flatMap { list ->
            (0 until list.childCount).mapNotNull { (list.getChildViewHolder(list.getChildAt(it)) as? PostHolder)?.post }
        }
    }

}
