package com.veltaza.feedc.posts

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.CommentsRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.feed.new_api.details.PostDetailsActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.testing.TestApp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf

/** What this area's tests share: content made through the app's repositories, and a user's taps and reads. */
object PostsKit {

    private var names = 0

    /** [base] made unique among the users of this run (the server keeps them across tests), e.g. "Quentinb". */
    fun unique(base: String): String = base + (++names).toString().map { 'a' + (it - '0') }.joinToString("")

    /** Publishes a post (or keeps it as a draft) as the signed-in user, through the app's PostingRepository. */
    fun publish(title: String, text: String, status: PostingRepository.PostingStatus = PostingRepository.PostingStatus.CREATE,
                edit: PostModel.() -> Unit = {}): PostModel {
        val post = PostModel().apply { this.title = title; this.text = text; edit() }
        val reply = PostingRepository.updatePost(post, status).blockingGet()
        return JsonUtils.GSON.fromJson(TestApp.json(reply), PostModel::class.java)
    }

    /** Writes a comment (or a reply to [parentId]) as the signed-in user, through the app's CommentsRepository. */
    fun comment(postId: String, text: String, parentId: String? = null): String =
        CommentsRepository.newComment(postId, text, emptyList(), emptyList(), parentId)!!.blockingGet() as String

    /** The post's top-level comments as the server gives them to the signed-in user. */
    fun comments(postId: String): List<JsonObject> =
        (JsonUtils.GSON.toJsonTree(CommentsRepository.getCommentList(postId, 0).blockingGet()) as JsonArray).map { it as JsonObject }

    /** The post as the server gives it to the signed-in user. */
    fun fetch(id: String?): JsonObject = TestApp.json(FeedRepository.getPostDetails(id).blockingGet())

    /** The ids of [userId]'s followers (with [type] "following": whom they follow), as the server lists them. */
    fun follows(userId: Long?, type: String = "followers"): List<Long> =
        TestApp.json(UsersRepository.getFollowList(userId, type, null).blockingGet())["users"].asJsonArray
            .map { it.asJsonObject["user"].asJsonObject["id"].asLong }

    /** The ids of the users the signed-in user has hidden ([hidden]) or blocked, as the server lists them. */
    fun listed(hidden: Boolean): List<Long> =
        TestApp.json((if (hidden) SettingsRepository.getHiddenUsers() else SettingsRepository.getBlockedUsers())!!.blockingGet())["users"]
            .asJsonArray.map { it.asJsonObject["id"].asLong }

    /** What [action] makes the server record as reported (the server keeps reports across tests). */
    fun reported(action: () -> Unit): List<String> {
        val before = TestApp.server.reports().size
        action()
        TestApp.waitUntil(what = "a report") { TestApp.server.reports().size > before }
        return TestApp.server.reports().drop(before)
    }

    /** A fresh install where [me] has signed up (or logged in), then the launcher icon: the main screen (location allowed). */
    fun startAs(me: () -> UserModel): MainActivity {
        TestApp.reset()
        me()
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TestApp.launchApp()
        return TestApp.next<MainActivity>(30_000).also { TestApp.settle() }
    }

    /** The post's screen, opened as the app opens it. */
    fun openPost(from: BaseActivity<*>, id: String?): PostDetailsActivity {
        NavigationManager.getInstance(from).navigateToPostView(id)
        return TestApp.next<PostDetailsActivity>().also { TestApp.settle() }
    }

    /** The texts a user sees in [view], a list's rows brought into view one by one. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotBlank() } ?: view.hint?.takeIf { it.isNotBlank() })?.toString())
        view is RecyclerView -> rows(view).flatMap { texts(it) }.distinct().toList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The shown view that displays [text] in [root], through every row of the lists in it. */
    fun find(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView -> root.takeIf { it.text?.toString() == text }
        root is RecyclerView -> rows(root).mapNotNull { find(it, text) }.firstOrNull()
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Waits until [root] shows [text], and returns the view that shows it. */
    fun waitFor(root: View, text: String): View {
        var found: View? = null
        TestApp.waitUntil(what = "\"$text\" to show") { found = find(root, text); found != null }
        return found!!
    }

    /** The rows of a list, each brought into view in turn. */
    fun rows(list: RecyclerView): Sequence<View> = (0 until (list.adapter?.itemCount ?: 0)).asSequence().mapNotNull { i ->
        list.scrollToPosition(i)
        TestApp.settle()
        list.findViewHolderForAdapterPosition(i)?.itemView
    }

    /** The row of a list that holds [view]. */
    fun row(view: View): View = generateSequence(view) { it.parent as? View }.first { it.parent is RecyclerView }

    /** A finger on [view]: the click goes to it or, when it takes no clicks, to the nearest ancestor that does. */
    fun tap(view: View?) {
        val target = generateSequence(checkNotNull(view) { "nothing to tap" }) { it.parent as? View }.firstOrNull { it.isClickable } ?: view
        target.performClick()
        TestApp.settle()
    }

    /** Taps [text] on the dialog or screen on top (an options sheet, an alert), then lets the app settle. */
    fun choose(text: String) {
        TestApp.settle()
        TestApp.tap(text)
        TestApp.settle()
    }

    /** Hands what [from] finished with back to [to], which started it for a result, as Android does. */
    fun returnResult(from: Activity, to: Activity) {
        check(from.isFinishing) { "${from.javaClass.simpleName} did not finish" }
        val started = checkNotNull(shadowOf(to).peekNextStartedActivityForResult()) { "nothing started for a result" }
        shadowOf(to).receiveResult(started.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        TestApp.settle()
    }
}
