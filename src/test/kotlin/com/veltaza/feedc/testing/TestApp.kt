package com.veltaza.feedc.testing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.LocalizedValue
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.DraftUploaderManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.stubserver.StubServer
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import io.socket.client.Manager
import io.socket.engineio.client.Transport
import io.socket.engineio.client.transports.WebSocket
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * What job tests share: the stub server (one per Robolectric sandbox, kept across its tests), a device with the
 * app installed and its servers pointed at that server, activities launched as Android launches them, and waits
 * that let the app's background work (Rx on io threads, HTTP) finish while the main looper runs.
 */
object TestApp {
    val server: StubServer by lazy { StubServer.start(0) }
    val url: String get() = "http://127.0.0.1:${server.port()}/"
    val app: Application get() = RuntimeEnvironment.getApplication()

    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var users = 0
    private val answered = mutableSetOf<ShadowActivity.PermissionsRequest>()

    init {
        // Robolectric's native graphics look up their JNI classes on first use, which aborts the process when that
        // use is on a background thread: a first encode and decode through a file, here on the main thread, does it.
        val png = File.createTempFile("first", ".png")
        png.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        png.inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
        png.delete()
    }

    /** The activity on top, as the user sees it. */
    val top: Activity get() = stack.last().get()

    /**
     * A fresh install on a device (which has an ANDROID_ID): the app's objects outlive a test in this sandbox, so
     * the session, stored settings, local database and cached texts of earlier tests go, and the stored server
     * setting names the stub server.
     */
    fun reset() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5eed0fdev1ce0042")
        stack.forEach { runCatching { it.destroy() } }
        stack.clear()
        // AppCompat's static set of live activities (a night-mode change recreates each) and its night mode, as new
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        AppCompatDelegate::class.java.getDeclaredField("sDefaultNightMode").apply { isAccessible = true }.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        shadowOf(app).clearNextStartedActivities()
        SystemUtils.logout(false)
        SharedPreferenceManager.clearAll()
        LocalizedValue.setLocalizableJson(null)
        SharedPreferenceManager.serverUrl = url
        renew(DialogsManager, "startupUnauthorizedPopupShown" to false, "isEnableNotificationPopupShown" to false)
        renew(LocationManager, "androidLocationManager" to app.getSystemService(Context.LOCATION_SERVICE),
            "provider" to null, "lastLocation" to null, "currentPlace" to null)
        // A fresh EventBus: the sandbox's one may hold a main-thread delivery that the last test's looper reset
        // dropped, after which it delivers nothing on the main thread again.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // The draft upload queue: a task whose reply the last test's looper reset dropped would hold back every later one.
        (DraftUploaderManager::class.java.getDeclaredField("tasks").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        SocketManager.disconnect().also { renew(SocketManager, "activeChatId" to null, "onlineChats" to arrayListOf<Long>()) }
        server.setDown(false)
        server.setUpdateAvailable(false)
    }

    /** Sets an app object's kept fields (static in a Kotlin object) to what a new process starts with. */
    private fun renew(obj: Any, vararg fields: Pair<String, Any?>) = fields.forEach { (name, value) ->
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /** A fresh install, then a tap on the launcher icon. */
    fun start(): Activity {
        reset()
        return launchApp()
    }

    /** A tap on the launcher icon: the manifest's MAIN/LAUNCHER activity. */
    fun launchApp(): Activity =
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))

    /**
     * Starts the activity the intent resolves to through the manifest (as Android does: an activity missing from
     * it fails here), created, started and resumed; the one below is paused and stopped. Finishing activities
     * go, and with FLAG_ACTIVITY_CLEAR_TASK all below do.
     */
    fun launch(intent: Intent): Activity {
        val info = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "no activity for $intent" }.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        val below = stack.lastOrNull()
        below?.pause()
        stack += Robolectric.buildActivity(type, Intent(intent).setClassName(info.packageName, info.name)).setup()
        below?.stop()
        val clearTask = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        stack.dropLast(1).filter { clearTask || it.get().isFinishing }.forEach {
            it.destroy()
            stack.remove(it)
        }
        return top
    }

    /**
     * The top activity is done (it finished, or the user went back): it goes, and the one below comes back,
     * receiving the result when it had asked for one.
     */
    fun finishTop(): Activity {
        val done = stack.removeAt(stack.lastIndex)
        val below = stack.last()
        done.pause()
        below.restart()
        val result = shadowOf(done.get())
        runCatching { shadowOf(below.get()).receiveResult(done.intent, result.resultCode, result.resultIntent) }
        below.resume()
        done.stop().destroy()
        return top
    }

    /** The system's permission dialog, answered with [answerPermissions]. */
    const val PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS"

    /** Waits for the next activity intent the app starts (passing over the permission dialog) and returns it. */
    fun nextIntent(timeoutMs: Long = 10_000): Intent {
        var intent: Intent? = null
        waitUntil(timeoutMs, "an activity to be started") {
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.action != PERMISSION_REQUEST }
            intent != null
        }
        return intent!!
    }

    /** Waits until the app starts an activity, launches it and returns it as [T]. */
    inline fun <reified T : Activity> next(timeoutMs: Long = 10_000): T {
        val activity = launch(nextIntent(timeoutMs))
        check(activity is T) { "started ${activity.javaClass.simpleName}, expected ${T::class.java.simpleName}" }
        return activity
    }

    /** The views showing [text] (on a showing dialog, else on the top activity). */
    fun shown(text: String): List<View> =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, top.window.decorView)
            .map { root -> findAll(root) { it is TextView && it.isShown && it.text.toString() == text } }.firstOrNull { it.isNotEmpty() }
            ?: emptyList()

    /** Taps [text] once it shows: the nearest clickable view holding it. */
    fun tap(text: String) {
        waitUntil(what = "\"$text\" to show") { shown(text).isNotEmpty() }
        val target = shown(text).firstNotNullOfOrNull { found ->
            generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable }
        }
        checkNotNull(target) { "nothing clickable holds \"$text\"" }.performClick()
    }

    /** Answers the permission request the top activity makes (the system dialog): allow or deny all it asks. */
    fun answerPermissions(allow: Boolean) {
        var request: ShadowActivity.PermissionsRequest? = null
        waitUntil(what = "a permission request") {
            request = shadowOf(top).lastRequestedPermission?.takeIf { it !in answered }
            request != null
        }
        val asked = request!!
        answered += asked
        if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions) else shadowOf(app).denyPermissions(*asked.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    /** The views in the tree under [root] that [test] accepts. */
    fun findAll(root: View, test: (View) -> Boolean): List<View> =
        (if (test(root)) listOf(root) else emptyList()) +
            ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it), test) } } ?: emptyList())

    /** Waits until the app's socket has moved from polling to its websocket: an event sent or relayed during the move can be lost. */
    fun awaitAppSocketOnWebsocket() = waitUntil(what = "the app's socket on its websocket") {
        val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(SocketManager.getSocket()?.io() ?: return@waitUntil false)
        (io.socket.engineio.client.Socket::class.java.getDeclaredField("transport").apply { isAccessible = true }.get(engine ?: return@waitUntil false) as Transport?)?.name == WebSocket.NAME
    }

    /**
     * Runs the main looper (and lets real time pass for the io threads, and for a socket.io reconnect) until [condition]
     * holds; each round moves the looper's clock on by [tick].
     */
    fun waitUntil(timeoutMs: Long = 30_000, what: String = "the condition", tick: Duration = Duration.ofMillis(10), condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(tick)
            if (condition()) return
            if (System.nanoTime() > end) throw AssertionError("still waiting for $what after $timeoutMs ms")
            Thread.sleep(5)
        }
    }

    /** Waits until no HTTP call of the app is running and the main looper has nothing left, several times over. */
    fun settle(timeoutMs: Long = 10_000) {
        var quiet = 0
        waitUntil(timeoutMs, "the app to settle") {
            val busy = NetworkManager.getHttpClient().dispatcher().runningCallsCount() > 0 ||
                !shadowOf(Looper.getMainLooper()).isIdle
            quiet = if (busy) 0 else quiet + 1
            quiet >= 5
        }
    }

    /**
     * Signs a new user up through the app's AuthRepository and keeps the session as the sign-up screen does
     * (id, token, language, user). The email is made unique per call unless given.
     */
    fun signUp(firstName: String = "Tess", email: String = "tess${++users}.${System.nanoTime()}@example.com",
               password: String = "secret12"): UserModel =
        keepSession(AuthRepository.registerWithEmail(firstName, null, password, email)!!.blockingGet())

    /** Logs in through the app's AuthRepository and keeps the session as the login screen does. */
    fun logIn(login: String, password: String): UserModel =
        keepSession(AuthRepository.login(login, password)!!.blockingGet())

    /** A server reply, as the app's Retrofit services hand it over, as JSON. */
    fun json(reply: Any): JsonObject = JsonUtils.GSON.toJsonTree(reply) as JsonObject

    /** Keeps the session of a sign-up or login reply as the app's screens do. */
    fun keepSession(reply: Any): UserModel {
        val json = json(reply)
        check(json["complete"]?.asInt != 0) { "server refused: $json" }
        SharedPreferenceManager.userId = json["user_id"].asLong
        SharedPreferenceManager.setToken(json["token"].asString)
        val user = JsonUtils.GSON.fromJson(json["user"], UserModel::class.java)
        SystemUtils.changeLanguage(app, user.languageCode)
        ConfigManager.updateUserInfo(user)
        return user
    }
}
