/*
 * Runs the Settings screens of a signed-up user under Robolectric against the test server and
 * checks each change both in the UI and on the server. openSettings resets the app, creates any
 * other accounts, signs up the test's own account with a known password, waits for the config and
 * launches SettingsActivity into the settings field. The helpers work on whatever fragment the
 * activity's navigation controller shows: view finds a view on it, tap and type act on it and then
 * settle. Activities Settings starts for a result are run or faked by hand and their result is fed
 * back to Settings, while activities it only starts are checked by class through assertStarted.
 */
package com.veltaza.feedc.settings

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.browser.BrowserActivity
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.reporting.ReportingActivity
import com.veltaza.feedc.screens.settings.SettingsActivity
import com.veltaza.feedc.screens.settings.account.AccountSettingsFragment
import com.veltaza.feedc.screens.settings.language.AppLanguageActivity
import com.veltaza.feedc.screens.settings.profile.ProfileFragment
import com.veltaza.feedc.screens.splash.SplashActivity
import com.veltaza.feedc.testing.TestApp
import com.veltaza.feedc.utils.view.SmsCodeView
import com.google.gson.JsonObject
import com.yalantis.ucrop.UCropActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Settings as a signed-up user uses it: Settings opened with the Intent
 * NavigationManager.navigateToSettings builds, the stub server as backend, results checked on the server.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    /**
     * Set by openSettings; every view helper reads it, so each test must call openSettings before
     * using them.
     */
    private lateinit var settings: SettingsActivity
    /**
     * Every test account is signed up with this password, and the email, password and deletion
     * tests type it as the current password.
     */
    private val password = "secret12"

    /**
     * Runs after each test because darkTheme changes the default night mode process-wide through
     * AppCompatDelegate.
     */
    @After
    fun dayMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun logOut() {
        openSettings()
        // The id and token are kept before logging out so they can be put back afterwards.
        val (id, token) = SharedPreferenceManager.userId to SharedPreferenceManager.getToken()
        tap(R.id.logout)
        TestApp.next<SplashActivity>()
        assertFalse(SharedPreferenceManager.isOnline())
        // Putting the old credentials back locally shows whether the server still takes them: a
        // request with them is expected to fail with code 111.
        SharedPreferenceManager.userId = id
        SharedPreferenceManager.setToken(token!!)
        assertEquals(111, errorCode { ConfigRepository.requestUserInfo(it) })
    }

    @Test
    fun errorCode111LogsOut() {
        openSettings()
        // A token the server rejects; the next request, made by the account screen, is expected to
        // log the user out and return to the splash.
        SharedPreferenceManager.setToken("expired")
        tap(R.id.account_settings_button)
        TestApp.next<SplashActivity>()
        assertFalse(SharedPreferenceManager.isOnline())
    }

    @Test
    fun editProfile() {
        openSettings()
        // Granted before the avatar and cover taps, which both go on to the gallery.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        tap(R.id.profile_details_button)
        type(R.id.profile_first_name, "Tessa")
        // The nanoTime suffix, at most six digits, makes a clash with usernames left by other runs
        // on the same server unlikely.
        val username = "tessa_${System.nanoTime() % 1_000_000}"
        type(R.id.profile_username, username)
        type(R.id.profile_bio, "Hiking and tea")
        type(R.id.profile_website, "https://tessa.example")
        tap(R.id.user_avatar)
        option("Photo library")
        pickFromGallery()
        // Only the avatar goes through the crop activity after its pick; the cover below is saved
        // straight from the gallery result.
        runForResult(UCropActivity::class.java)
        tap(R.id.profile_cover)
        option("Photo library")
        pickFromGallery()
        tap(R.id.save)
        // Saving is asynchronous; the profile fragment leaving the navigation marks it done.
        TestApp.waitUntil(what = "the profile to close") { screen() !is ProfileFragment }

        val me = onServer()
        assertEquals(listOf("Tessa", username, "Hiking and tea", "https://tessa.example"),
            listOf("first_name", "username", "about", "website").map { me[it].asString })
        // Each uploaded image is expected under the test server's storage path, and a real HTTP
        // request must return 200 with image/jpeg.
        for (image in listOf(me["photo"].asString, me["cover"].asString)) {
            assertTrue(image, image.startsWith("${TestApp.url}storage/o/"))
            val http = URL(image).openConnection() as HttpURLConnection
            assertEquals(200, http.responseCode)
            assertEquals("image/jpeg", http.contentType)
        }
    }

    @Test
    fun takenUsernameShownOnItsField() {
        val taken = "taken_${System.nanoTime() % 1_000_000}"
        // This account, signed up inside others before the test's own account, takes the username
        // first so it is taken when the test user tries it.
        openSettings { TestApp.signUp(); SettingsRepository.updateUserProfile(null, taken, null, null, null, null)!!.blockingGet() }
        tap(R.id.profile_details_button)
        type(R.id.profile_username, taken)
        // The availability check runs asynchronously after typing, so the test waits for the error
        // to be shown.
        TestApp.waitUntil(what = "the username error") { view<TextView>(R.id.profile_username_error).isShown }
        assertEquals("This username is already taken", view<TextView>(R.id.profile_username_error).text.toString())
    }

    @Test
    fun changeLanguage() {
        openSettings()
        tap(R.id.app_settings_button)
        tap(R.id.language_selector)
        // The language screen is started for a result; picking German and saving finishes it and
        // runForResult hands its result back to Settings.
        runForResult(AppLanguageActivity::class.java) {
            tapText(it.window.decorView, "German")
            it.findViewById<View>(R.id.app_language_save)!!.performClick()
        }
        // Changing the language restarts into MainActivity; de is then expected on the server, as
        // the app language and as the translation language.
        assertStarted(MainActivity::class.java)
        assertEquals("de", onServer()["language"].asString)
        assertEquals("de", SharedPreferenceManager.getAppLanguage())
        assertEquals("de", SharedPreferenceManager.translateLanguage?.code)
    }

    @Test
    fun darkTheme() {
        openSettings()
        tap(R.id.app_settings_button)
        // Setting isChecked fires the switch's change listener as a tap would; the theme change is
        // expected to restart into MainActivity.
        view<SwitchCompat>(R.id.dark_mode).isChecked = true
        assertStarted(MainActivity::class.java)
        assertEquals("dark", onServer()["theme"].asString)
        assertTrue(ConfigManager.isDarkMode(settings))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun autoplayOnMobileData() {
        openSettings()
        tap(R.id.app_settings_button)
        val autoplay = view<SwitchCompat>(R.id.autoplay_lte)
        // Toggling rather than setting a fixed value changes the setting whatever its starting
        // state.
        autoplay.isChecked = !autoplay.isChecked
        // The server keeps the flag as 1 or 0, and the poll waits for it to match the switch
        // because the update is sent asynchronously.
        TestApp.waitUntil(what = "the server to have it") { onServer()["lte_autoplay"].asInt == if (autoplay.isChecked) 1 else 0 }
        assertEquals(autoplay.isChecked, ConfigManager.autoPlay)
    }

    @Test
    fun whoCanMessageMe() {
        openSettings()
        tap(R.id.security_privacy_button)
        tap(R.id.message_restriction)
        // The option sheet is the last DialogFragment; the server is expected to store this choice
        // as nobody.
        option("No one")
        assertEquals("nobody", onServer()["chat_permission"].asString)
        assertEquals("No one", view<TextView>(R.id.message_restriction_value).text.toString())
    }

    @Test
    fun hideSensitiveContent() {
        openSettings()
        tap(R.id.security_privacy_button)
        view<SwitchCompat>(R.id.sensitive_content).isChecked = true
        TestApp.waitUntil(what = "the server to have it") { onServer()["hide_sensitive_content"].asInt == 1 }
    }

    @Test
    fun blockedAndHiddenLists() {
        lateinit var blocked: UserModel
        lateinit var hidden: UserModel
        // Both other accounts are created before the test's own sign-up, so the test user can
        // block one and hide the other.
        openSettings { blocked = TestApp.signUp("Bo"); hidden = TestApp.signUp("Hal") }
        UsersRepository.blockUser(blocked.id)!!.blockingGet()
        UsersRepository.hideUserPosts(hidden.id)!!.blockingGet()
        tap(R.id.security_privacy_button)
        // Both lists use the same black_list view; each pass opens one list, expects its single
        // user, removes them with the row's action and goes back.
        for ((row, name) in listOf(R.id.blocked_list to "Bo", R.id.hidden_list to "Hal")) {
            tap(row)
            val list = view<ViewGroup>(R.id.black_list)
            TestApp.waitUntil(what = "$name in the list") { list.childCount == 1 }
            assertEquals(name, list.getChildAt(0).findViewById<TextView>(R.id.name)!!.text.toString().trim())
            list.getChildAt(0).findViewById<View>(R.id.action)!!.performClick()
            settle()
            assertEquals(0, list.childCount)
            // Back returns to the privacy screen so the next row can be tapped.
            settings.onBackPressed()
            settle()
        }
        // Both lists are read again from the server and are expected to be empty.
        val lists = JsonUtils.GSON.toJsonTree(NetworkManager.getInstance().getBlockedUsers(credentials()).blockingGet()).asJsonObject
        assertEquals(0, lists["users"].asJsonArray.size())
        val hiddenList = JsonUtils.GSON.toJsonTree(NetworkManager.getInstance().getHiddenUsers(credentials()).blockingGet()).asJsonObject
        assertEquals(0, hiddenList["users"].asJsonArray.size())
    }

    @Test
    fun notificationSettings() {
        openSettings()
        tap(R.id.notifications_button)
        // The switches appear once the settings load; seven are expected, hidden ones included,
        // since switches collects them whether shown or not.
        TestApp.waitUntil(what = "the switches") { switches(screen()!!.requireView()).size == 7 }
        val switches = switches(screen()!!.requireView())
        val upvotes = switches.first { it.text == "Upvotes" }
        upvotes.isChecked = false
        settle()
        // Turning off All notifications is expected to hide every other switch while each type
        // keeps its own flag on the server: upvotes 0, comments still 1.
        switches.first { it.text == "All notifications" }.isChecked = false
        settle()
        assertTrue(switches.filter { it.text != "All notifications" }.none { it.isShown })
        // The reply's settings is an array of sections, each an array of type and enabled pairs;
        // flattening gives one map from type to flag.
        val sections = JsonUtils.GSON.toJsonTree(NetworkManager.getInstance().getNotificationSettings(credentials()).blockingGet())
            .asJsonObject["settings"].asJsonArray.flatMap { it.asJsonArray }.associate { it.asJsonObject["type"].asString to it.asJsonObject["enabled"].asInt }
        assertEquals(0, sections["upvotes"])
        assertEquals(0, sections["all_notifications"])
        assertEquals(1, sections["comments"])
    }

    @Test
    fun changeEmail() {
        openSettings()
        tap(R.id.account_settings_button)
        tap(R.id.change_email)
        // nanoTime in the address keeps it unused on the shared server.
        val email = "new.${System.nanoTime()}@example.com"
        type(R.id.email, email)
        type(R.id.password, password)
        tap(R.id.next)
        // Next asks for confirmation; its positive button sends the change.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(email, onServer()["email"].asString)
        assertEquals(email, view<TextView>(R.id.change_email_subtitle).text.toString())
    }

    @Test
    fun takenEmailShownOnEmailField() {
        lateinit var other: UserModel
        openSettings { other = TestApp.signUp() }
        tap(R.id.account_settings_button)
        tap(R.id.change_email)
        // The other account's email; typing alone is expected to run the check and show that it is
        // taken.
        type(R.id.email, other.email!!)
        TestApp.waitUntil(what = "the email error") { view<TextView>(R.id.email_error).text.isNotEmpty() }
        assertEquals("This email is already taken", view<TextView>(R.id.email_error).text.toString())
    }

    @Test
    fun changePassword() {
        openSettings()
        // The login is read before the change so the new password can then be used to log in.
        val login = onServer()["email"].asString
        tap(R.id.account_settings_button)
        tap(R.id.change_password)
        type(R.id.current_password, password)
        type(R.id.new_password, "better123")
        type(R.id.repeat_password, "better123")
        tap(R.id.next)
        // Success shows as the return to the account settings fragment.
        assertTrue(screen() is AccountSettingsFragment)
        TestApp.logIn(login, "better123")
    }

    @Test
    fun wrongCurrentPasswordShownOnItsField() {
        openSettings()
        tap(R.id.account_settings_button)
        tap(R.id.change_password)
        type(R.id.current_password, "not-mine")
        type(R.id.new_password, "better123")
        type(R.id.repeat_password, "better123")
        tap(R.id.next)
        // A wrong current password is expected to show its error on that field and not move on.
        assertEquals("Wrong password", view<TextView>(R.id.current_password_error).text.toString())
        assertTrue(view<TextView>(R.id.current_password_error).isShown)
    }

    @Test
    fun changePhoneNumber() {
        openSettings()
        tap(R.id.account_settings_button)
        tap(R.id.change_phone)
        val phone = "6465550142"
        type(R.id.phone_number, phone)
        tap(R.id.next)
        // The code screen is a new fragment, so the test waits until the current fragment's view
        // holds sms_code.
        TestApp.waitUntil(what = "the code screen") { screen()?.view?.findViewById<View>(R.id.sms_code) != null }
        // The test expects the last four digits of the number to be accepted as the code; all four
        // are set on the first digit field.
        view<SmsCodeView>(R.id.sms_code).firstDigitField.setText(phone.takeLast(4))
        tap(R.id.next)
        TestApp.waitUntil(what = "the account screen") { screen() is AccountSettingsFragment }
        // The number is expected to be stored with the +1 prefix.
        assertEquals("+1$phone", onServer()["phone"].asString)
        // The code screen's resend countdown (60 s) ends with that screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    }

    @Test
    fun wrongSmsCodeShownOnTheCodeField() {
        openSettings()
        tap(R.id.account_settings_button)
        tap(R.id.change_phone)
        type(R.id.phone_number, "6465550143")
        tap(R.id.next)
        TestApp.waitUntil(what = "the code screen") { screen()?.view?.findViewById<View>(R.id.sms_code) != null }
        // 9999 differs from the last four digits of this number, so it is a wrong code.
        view<SmsCodeView>(R.id.sms_code).firstDigitField.setText("9999")
        tap(R.id.next)
        assertTrue(view<TextView>(R.id.confirmation_error).isShown)
        // A wrong code is expected to clear the code field and leave the server's phone absent or
        // JSON null.
        assertEquals("", view<SmsCodeView>(R.id.sms_code).getCode())
        assertTrue(onServer()["phone"]?.isJsonNull ?: true)
    }

    @Test
    fun deleteAccount() {
        openSettings()
        val login = onServer()["email"].asString
        tap(R.id.account_settings_button)
        tap(R.id.delete_account)
        // The reason screen is finished by tapping Next with no choice made; its result goes back
        // to Settings before the password step.
        runForResult(ReportingActivity::class.java) { it.findViewById<View>(R.id.next)!!.performClick() }
        type(R.id.current_password, password)
        tap(R.id.next)
        TestApp.next<SplashActivity>()
        assertFalse(SharedPreferenceManager.isOnline())
        // The last report on the server must end with the removal reason; the report itself is the
        // assertion message.
        assertTrue(TestApp.server.reports().last(), TestApp.server.reports().last().endsWith("removed: I don't understand how to use the app"))
        // Logging in with the deleted account's login and password is expected to fail with code
        // 101.
        assertEquals(101, errorCode { AuthRepository.login(login, password)!!.subscribe(it) })
    }

    @Test
    fun reportProblem() {
        openSettings()
        tap(R.id.report_problem_button)
        runForResult(ReportingActivity::class.java) {
            tapText(it.window.decorView, "Other")
            it.findViewById<EditText>(R.id.custom_reason)!!.setText("The map stays grey")
            it.findViewById<View>(R.id.next)!!.performClick()
        }
        // The report is expected to end with the picked reason and the custom text, joined by a
        // space.
        TestApp.waitUntil(what = "the report") { TestApp.server.reports().any { it.endsWith(": Other The map stays grey") } }
    }

    @Test
    fun inviteFriends() {
        openSettings()
        tap(R.id.invite_card)
        // The invite popup is the last DialogFragment added to Settings.
        val popup = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        TestApp.waitUntil(what = "the QR code") { popup.requireView().findViewById<ImageView>(R.id.invite_friends_qr_code)!!.drawable != null }
        popup.requireView().findViewById<View>(R.id.invite_friends_copy_link)!!.performClick()
        val clip = (settings.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied link is expected to be the server url without its trailing slash, followed by
        // /app.
        assertEquals("${TestApp.url.removeSuffix("/")}/app", clip.getItemAt(0).text.toString())
    }

    @Test
    fun localUtilities() {
        // A 4096-byte file in the cache dir makes the size read 4.0 KB, since 4096 / 1024 = 4.0.
        File(TestApp.app.cacheDir, "old.tmp").writeBytes(ByteArray(4096))
        openSettings()
        TestApp.waitUntil(what = "the cache size") { view<TextView>(R.id.cache_subtitle).text.toString() == "4.0 KB" }
        tap(R.id.cache_card)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After confirming, the size is expected to read 0 B.
        TestApp.waitUntil(what = "the cache to be cleared") { view<TextView>(R.id.cache_subtitle).text.toString() == "0 B" }

        // With location already granted, tapping enable is expected to hide the location card.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        tap(R.id.enable_location_button)
        assertFalse(view<View>(R.id.enable_location_card).isShown)

        tap(R.id.terms_of_use_button)
        val browser = TestApp.next<BrowserActivity>()
        assertEquals("https://app.example/terms", browser.intent.getStringExtra(BrowserActivity.URL_EXTRA))
    }

    @Test
    fun serverSwitchLogsOutAndRestarts() {
        openSettings()
        val release = SharedPreferenceManager.isRelease
        // Ten taps on the toolbar title open the server-switch dialog; confirming it is expected
        // to flip the release flag, log out and restart into the splash.
        repeat(10) { view<View>(R.id.toolbar_title).performClick() }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        try {
            assertStarted(SplashActivity::class.java)
            assertNotEquals(release, SharedPreferenceManager.isRelease)
            assertFalse(SharedPreferenceManager.isOnline())
        } finally {
            // the switch also forgot the stub server (all settings go): point the app back at it
            TestApp.reset()
            NetworkManager.clearNetwork()
            PostsNetworkManager.clearNetwork()
        }
    }

    /** Signed up, the config loaded as the splash loads it, then the Settings screen (Profile → gear). */
    private fun openSettings(others: () -> Unit = {}) {
        // Reset comes first and the others callback next, so extra accounts exist before the
        // test's own account is signed up.
        TestApp.reset()
        others()
        TestApp.signUp(password = password)
        var loaded = false
        // The config is loaded as the splash loads it; an error is rethrown from the observer
        // instead of leaving the wait to time out.
        ConfigRepository.getConfig(true, object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) { loaded = true }
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) = throw error
        })
        TestApp.waitUntil(what = "the config") { loaded }
        // launch returns the started activity, cast to SettingsActivity for the helpers.
        settings = TestApp.launch(Intent(TestApp.app, SettingsActivity::class.java).putExtra(SettingsActivity.IS_DAYNIGHT_MODE_RESTART, false)) as SettingsActivity
        settle()
    }

    /** Waits until the screen takes touches again (its loader is gone) or the app went to another screen, and is quiet. */
    private fun settle() {
        TestApp.waitUntil(what = "the screen to take touches") {
            // The flag is tested bitwise, and 0 means FLAG_NOT_TOUCHABLE is clear; the started
            // activity is only peeked, so assertStarted or TestApp.next can still take it
            // afterwards.
            settings.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 || shadowOf(TestApp.app).peekNextStartedActivity() != null
        }
        TestApp.settle()
    }

    /**
     * Null when the activity has no navigation controller or no current fragment.
     */
    private fun screen(): Fragment? = settings.navigationController?.currentFrag

    /**
     * A missing view fails with the id's resource name and the current fragment.
     */
    private fun <T : View> view(id: Int): T = checkNotNull(screen()?.requireView()?.findViewById<T>(id)) { "no ${TestApp.app.resources.getResourceEntryName(id)} on ${screen()}" }

    private fun tap(id: Int) {
        view<View>(id).performClick()
        settle()
    }

    private fun type(id: Int, text: String) {
        view<EditText>(id).setText(text)
        settle()
    }

    /** Taps [text] in the options sheet the screen shows. */
    private fun option(text: String) {
        val sheet = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        tapText(sheet.requireView(), text)
    }

    private fun tapText(root: View, text: String) {
        // The matched TextView may not be clickable itself, so the loop climbs to the nearest
        // ancestor that has a click listener.
        var v = checkNotNull(find(root) { it is TextView && it.text.toString() == text }) { "no \"$text\" shown" }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle()
    }

    private fun find(v: View, match: (View) -> Boolean): View? = when {
        match(v) -> v
        // Depth-first in child order; the lazy sequence stops at the first match. Unlike withText,
        // hidden views are searched too.
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /**
     * Collects every SwitchCompat under the view depth-first, shown or not, which is what lets
     * notificationSettings check that the others became hidden.
     */
    private fun switches(v: View): List<SwitchCompat> = when (v) {
        is SwitchCompat -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { switches(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The activity Settings started for a result, run as Android runs it until it finishes; its result goes back. */
    private fun <T : Activity> runForResult(type: Class<T>, act: (T) -> Unit = {}) {
        // The start Settings asked for is taken from its record first, so the activity built here
        // gets the same Intent.
        val started = startedForResult(type)
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        act(controller.get())
        settle()
        // The action must finish the activity; otherwise there is no result to hand back.
        assertTrue("${type.simpleName} finished", controller.get().isFinishing)
        // The finished activity's result code and data reach Settings as an activity result for
        // the original Intent.
        shadowOf(settings).receiveResult(started.intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
        // The activity is torn down only after its result has been delivered.
        controller.pause().stop().destroy()
        settle()
    }

    /** The gallery, opened for one photo, returns a JPEG the user picked. */
    private fun pickFromGallery() {
        val started = startedForResult(GalleryActivity::class.java)
        val photo = File(TestApp.app.filesDir, "pick${System.nanoTime()}.jpg")
        // A real 64x48 JPEG at quality 90 gives the upload an image to send.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val picked = GalleryFile().apply { imageUri = Uri.fromFile(photo); mediaType = "image" }
        // The gallery is never run; its result is built by hand with one picked image under
        // SELECTED_MEDIA.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(GalleryActivity.SELECTED_MEDIA, arrayListOf(picked)))
        settle()
    }

    private fun startedForResult(type: Class<*>): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Polls until Settings has started some activity for a result.
        TestApp.waitUntil(what = "${type.simpleName} to be started") { started = shadowOf(settings).nextStartedActivityForResult; started != null }
        assertEquals(type.name, started!!.intent.component?.className)
        // the same start, as the launcher's record of started activities holds it
        if (shadowOf(TestApp.app).peekNextStartedActivity()?.filterEquals(started!!.intent) == true) shadowOf(TestApp.app).nextStartedActivity
        // The application's record of the same start is consumed above so that assertStarted does
        // not match it later.
        return started!!
    }

    /** The app started [type] (without running it here). */
    private fun assertStarted(type: Class<out Activity>) {
        var next: Intent? = null
        // nextStartedActivity consumes the start, so each call matches one start.
        TestApp.waitUntil(what = type.simpleName) { next = shadowOf(TestApp.app).nextStartedActivity; next != null }
        assertEquals(type.name, next!!.component?.className)
    }

    /**
     * Request parameters: device info with the API credentials added.
     */
    private fun credentials() = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())

    /** The signed-in user as the server has it. */
    private fun onServer(): JsonObject =
        JsonUtils.GSON.toJsonTree(NetworkManager.getInstance().getUser(credentials()).blockingGet()).asJsonObject["user"].asJsonObject

    /** The error code the server answers a request of the app's with. */
    private fun errorCode(request: (BaseRequestObserver) -> Unit): Int? {
        // answer stays null when the request succeeds; done is set on both paths so the wait ends
        // either way.
        var answer: Int? = null
        var done = false
        request(object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) { done = true }
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) { done = true; answer = code }
        })
        TestApp.waitUntil(what = "the reply") { done }
        return answer
    }
}
