package com.veltaza.feedc.feed

import android.text.Spanned
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.feed.FeedScreens.list
import com.veltaza.feedc.feed.FeedScreens.liveIn
import com.veltaza.feedc.feed.FeedScreens.openMain
import com.veltaza.feedc.feed.FeedScreens.page
import com.veltaza.feedc.feed.FeedScreens.post
import com.veltaza.feedc.feed.FeedScreens.postRow
import com.veltaza.feedc.feed.FeedScreens.rows
import com.veltaza.feedc.feed.FeedScreens.showPage
import com.veltaza.feedc.feed.FeedScreens.tapLink
import com.veltaza.feedc.feed.FeedScreens.titles
import com.veltaza.feedc.feed.FeedScreens.universalFeed
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.screens.browser.BrowserActivity
import com.veltaza.feedc.screens.feed.new_api.details.PostDetailsActivity
import com.veltaza.feedc.screens.feed.new_api.holders.PollWidgetHolder
import com.veltaza.feedc.screens.feed.new_api.holders.PostHolder
import com.veltaza.feedc.screens.feed.new_api.videos.VideoGalleryActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.media.MediaViewerActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Hashtag, place and poll feeds, video gallery, photos full screen, links in the in-app browser: all from a post on Home.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FeedJobsTest {

    @Before
    fun freshInstall() = TestApp.reset()

    /** A post of one attachment, laid out as the posting screen writes it (a media or link paragraph). */
    private fun postWith(title: String, type: MediaType, url: String): String = post(title,
        "<div><${if (type == MediaType.LINK) "link" else "media"} attachmentId=\"a-$title\"></${if (type == MediaType.LINK) "link" else "media"}></div>",
        listOf(PostLink().apply { attachmentId = "a-$title"; linkType = type.value; this.url = url; this.title = title; domain = "127.0.0.1" }))

    /** Main on News, showing the signed-up user's posts. */
    private fun newsOf(main: MainActivity): RecyclerView = list(page(main, FeedType.NEWS))

    /** A tap on the first attachment of a feed item or of the opened post. */
    private fun tapAttachment(root: View) {
        var media: RecyclerView? = null
        TestApp.waitUntil(what = "the attachments") {
            media = TestApp.findAll(root) { it is RecyclerView && it.id != R.id.feeds && (it.adapter?.itemCount ?: 0) > 0 && it.isShown }
                .firstOrNull() as RecyclerView?
            media?.getChildAt(0) != null
        }
        val cell = media!!.getChildAt(0)
        (cell.findViewById<View>(R.id.link_container) ?: cell).performClick()
    }

    /** The opened post (post details) of the feed item titled [title] on News. */
    private fun openPost(title: String): PostDetailsActivity {
        val main = openMain()
        tapAttachment(postRow(newsOf(main), title).itemView)
        val details = TestApp.next<PostDetailsActivity>()
        TestApp.settle()
        return details
    }

    /** The titles on the first page of the place / hashtag / polls screen now on top of [activity]'s stack. */
    private fun universalTitles(activity: BaseActivity<*>): List<String?> {
        val first = universalFeed(activity).childFragmentManager.fragments.firstOrNull()
        return if (first?.view?.isShown == true) titles(list(first)).filterNotNull().sorted() else emptyList()
    }

    // A hashtag in an opened post, a post's place and the polls widget's "See more" (Near me shows it below
    // the first nine posts) each open a screen that lists that hashtag's posts, that place's posts (none of
    // another place) or the polls.
    @Test
    fun hashtagPlaceAndPollFeedsShowTheirPosts() {
        TestApp.signUp(firstName = "Leo")
        liveIn("city_london")
        post("Hello London", "Fog #views")
        TestApp.signUp(firstName = "Pia")
        liveIn("city_paris")
        (1..8).forEach { post("Day $it") }
        post("Bonjour", "Seine #views")
        TestApp.signUp()
        liveIn("city_paris")
        post("Which tea?", poll = listOf("Black", "Green"))
        post("Rain again", "Wet #views")
        val main = openMain()

        postRow(newsOf(main), "Rain again").itemView.performClick()
        val details = TestApp.next<PostDetailsActivity>()
        var text: TextView? = null
        TestApp.waitUntil(what = "the post's text") {
            text = TestApp.findAll(details.window.decorView) { it is TextView && it.text.contains("#views") }.firstOrNull() as TextView?
            text?.text is Spanned
        }
        tapLink(text!!, text!!.text, "#views")
        FeedScreens.await("the hashtag's posts", listOf("Bonjour", "Hello London", "Rain again")) { universalTitles(details) }
        TestApp.finishTop()

        val row = postRow(newsOf(main), "Rain again")
        // the line under the title ("By Tess from Paris"), laid out off the main thread
        tapLink(row.subtitleView!!, row.getSubtitle(row.post)!!, "Paris")
        FeedScreens.await("Paris's posts", listOf("Bonjour", "Rain again")) { universalTitles(main).filter { it in listOf("Bonjour", "Rain again", "Hello London") } }
        val place = universalFeed(main).requireView()
        // its toolbar (back arrow, title) is drawn above its app bar
        assertTrue(place.findViewById<View>(R.id.toolbar)!!.z > place.findViewById<View>(R.id.app_bar)!!.z)
        main.onBackPressed()

        var polls: PollWidgetHolder? = null
        TestApp.waitUntil(what = "the polls widget") { polls = rows(showPage(main, FeedType.LOCAL)) { it as? PollWidgetHolder }.firstOrNull(); polls != null }
        polls!!.itemView.findViewById<View>(R.id.feed_widget_subtitle)!!.performClick()
        FeedScreens.await("the polls", listOf("Which tea?")) { universalTitles(main) }
    }

    // A video in a feed item opens the vertical gallery with that video first, then other videos.
    @Test
    fun aVideoOpensTheGalleryOfSimilarVideos() {
        TestApp.signUp()
        postWith("Clip one", MediaType.VIDEO, "${TestApp.url}media/ph/clip-one.mp4")
        postWith("Clip two", MediaType.VIDEO, "${TestApp.url}media/ph/clip-two.mp4")
        val main = openMain()
        tapAttachment(postRow(newsOf(main), "Clip two").itemView)

        val gallery = TestApp.next<VideoGalleryActivity>()
        val videos = TestApp.findAll(gallery.window.decorView) { it is RecyclerView && it.id == R.id.video_gallery }.single() as RecyclerView
        FeedScreens.await("the gallery", listOf("Clip two", "Clip one")) { rows(videos) { (it as? PostHolder)?.post?.title }.filter { it.startsWith("Clip") } }
    }

    // A photo of an opened post shows full screen.
    @Test
    fun aPhotoOfAPostShowsFullScreen() {
        TestApp.signUp()
        val photo = "${TestApp.url}media/ph/sea.png"
        postWith("Sea", MediaType.PHOTO, photo)
        val details = openPost("Sea")

        tapAttachment(details.window.decorView)
        val viewer = TestApp.next<MediaViewerActivity>()
        assertEquals(listOf(photo), viewer.intent.getParcelableArrayListExtra<MediaViewerModel>("attachment_list")!!.map { it.url })
        TestApp.waitUntil(what = "the photo page") { viewer.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)!!.childCount > 0 }
    }

    // A link of an opened post loads in the in-app browser, whose bar upvotes that post.
    @Test
    fun aLinkOfAPostOpensInTheBrowserWhichUpvotesThePost() {
        TestApp.signUp()
        val page = "${TestApp.url}media/ph/page.png"
        val id = postWith("Read this", MediaType.LINK, page)
        val details = openPost("Read this")

        tapAttachment(details.window.decorView)
        val browser = TestApp.next<BrowserActivity>()
        val web = TestApp.findAll(browser.window.decorView) { it is WebView }.single() as WebView
        TestApp.waitUntil(what = "the page") { shadowOf(web).lastLoadedUrl == page }

        browser.findViewById<View>(R.id.like_button)!!.performClick()
        TestApp.waitUntil(what = "the upvote") { TestApp.json(FeedRepository.getPostDetails(id).blockingGet())["isUpvoted"].asBoolean }
    }
}
