package com.veltaza.feedc.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.veltaza.feedc.application.LocalizedValue
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.stubserver.StubServer
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** The activity on top, as the user sees it. */
    val top: Activity get() = stack.last().get()

    /**
     * A fresh install: the app's objects outlive a test in this sandbox, so the session, stored settings, local
     * database and cached texts of earlier tests go, and the stored server setting names the stub server.
     */
    fun reset() {
        stack.forEach { runCatching { it.destroy() } }
        stack.clear()
        shadowOf(app).clearNextStartedActivities()
        SystemUtils.logout(false)
        SharedPreferenceManager.clearAll()
        LocalizedValue.setLocalizableJson(null)
        SharedPreferenceManager.serverUrl = url
        server.setDown(false)
        server.setUpdateAvailable(false)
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
     * it fails here), created, started and resumed; the one below is paused and stopped, destroyed if finishing.
     */
    fun launch(intent: Intent): Activity {
        val info = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "no activity for $intent" }.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        val below = stack.lastOrNull()
        below?.pause()
        stack += Robolectric.buildActivity(type, Intent(intent).setClassName(info.packageName, info.name)).setup()
        below?.stop()
        if (below != null && below.get().isFinishing) {
            below.destroy()
            stack.remove(below)
        }
        return top
    }

    /**
     * The top activity has finished (or finishes now): it goes, and the one below comes back as Android brings it
     * back (restarted, given the result if it had started the top one for a result, resumed). Returns it.
     */
    fun closeTop(): Activity {
        check(stack.size > 1) { "nothing below ${top.javaClass.simpleName}" }
        val done = stack.removeAt(stack.lastIndex)
        val gone = done.get()
        if (!gone.isFinishing) gone.finish()
        done.pause()
        val below = stack.last().restart()
        runCatching { shadowOf(below.get()).receiveResult(gone.intent, shadowOf(gone).resultCode, shadowOf(gone).resultIntent) }
        below.resume()
        done.stop().destroy()
        return top
    }

    /** Waits until the app starts an activity, launches it and returns it as [T]. */
    inline fun <reified T : Activity> next(timeoutMs: Long = 10_000): T {
        var intent: Intent? = null
        waitUntil(timeoutMs, "an activity to be started") { intent = shadowOf(app).nextStartedActivity; intent != null }
        val activity = launch(intent!!)
        check(activity is T) { "started ${activity.javaClass.simpleName}, expected ${T::class.java.simpleName}" }
        return activity
    }

    /** Runs the main looper (and lets real time pass for the io threads) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "the condition", condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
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

    private fun keepSession(reply: Any): UserModel {
        val json = JsonUtils.GSON.toJsonTree(reply) as JsonObject
        check(json["complete"]?.asInt != 0) { "server refused: $json" }
        SharedPreferenceManager.userId = json["user_id"].asLong
        SharedPreferenceManager.setToken(json["token"].asString)
        val user = JsonUtils.GSON.fromJson(json["user"], UserModel::class.java)
        SystemUtils.changeLanguage(app, user.languageCode)
        ConfigManager.updateUserInfo(user)
        return user
    }
}
