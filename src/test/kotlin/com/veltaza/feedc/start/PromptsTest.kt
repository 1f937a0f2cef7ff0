/*
 * Checks three things a launch can bring up: the privacy-policy dialog after the server marks a
 * change, the store offer when the server reports an update, and browsable links routed through
 * the manifest. Each test resets the device first. The first two also deny the location permission
 * request that MainActivity makes before the prompt is tapped.
 */
package com.veltaza.feedc.start

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.veltaza.feedc.R
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.splash.OnBoardingActivity
import com.veltaza.feedc.screens.webview.WebViewActivity
import com.veltaza.feedc.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Accept the updated privacy policy, the update-app prompt, and deep links opened from outside.
@RunWith(RobolectricTestRunner::class)
class PromptsTest {

    @Test
    fun anUpdatedPrivacyPolicyIsAcceptedOnce() {
        TestApp.reset()
        TestApp.signUp()
        // The change is flagged on the server before the launch, so the app sees it when it starts
        // with the signed-up session.
        TestApp.server.changePrivacyPolicy()
        TestApp.launchApp()
        TestApp.next<MainActivity>()
        TestApp.answerPermissions(allow = false)
        TestApp.tap("Accept")
        TestApp.waitUntil(what = "the dialog to close") { !ShadowDialog.getLatestDialog().isShowing }
        val user = TestApp.json(NetworkManager.getInstance().getUser(JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())).blockingGet())
        // After acceptance, the server's user record must report the flag as cleared, as 0.
        assertEquals(0, user["user"].asJsonObject["privacy_policy_changed"].asInt)
    }

    @Test
    fun aNewerVersionIsOfferedInTheStore() {
        TestApp.reset()
        TestApp.server.setUpdateAvailable(true)
        TestApp.launchApp()
        // A reset install has no language yet, so the onboarding screen comes first.
        TestApp.next<OnBoardingActivity>()
        TestApp.tap("English")
        TestApp.next<MainActivity>()
        TestApp.answerPermissions(allow = false)
        TestApp.tap("Update")
        // nextIntent passes over permission-request intents, so this is the intent the Update
        // button starts.
        val store = TestApp.nextIntent()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.veltaza.feedc", store.dataString)
    }

    @Test
    fun aPostLinkOpensThePostsWebPage() {
        TestApp.reset()
        // launch resolves the link through the manifest, so it fails if no activity declares this
        // host with the browsable category.
        TestApp.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://socialapp.example/post/p42")).addCategory(Intent.CATEGORY_BROWSABLE))
        val page = TestApp.next<WebViewActivity>()
        val web = page.findViewById<WebView>(R.id.webView)!!
        // The page keeps the link's path but loads it from a different host.
        assertEquals("https://newsapp.example/post/p42", shadowOf(web).lastLoadedUrl)
        // A link to another host with the same path must not resolve to any activity of this
        // package.
        assertFalse(TestApp.app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/post/p42")).addCategory(Intent.CATEGORY_BROWSABLE), 0)
            .any { it.activityInfo.packageName == TestApp.app.packageName })
        TestApp.launch(Intent(Intent.ACTION_VIEW, Uri.parse("socialapp://open/user/17")).addCategory(Intent.CATEGORY_BROWSABLE))
        // The custom-scheme link leads the app to start a further activity, whose extras carry the
        // kind of target and its id.
        val user = TestApp.nextIntent()
        assertEquals(PushOpenType.USER to "17", user.getSerializableExtra("open") to user.getStringExtra("value_id"))
    }
}
