/*
 * Hosts one WebView that shows the site at START_PAGE, or a post page or deep-link URL when the
 * launching intent asks for one. initTextFieldsRemote attaches the inner WebClient and
 * ChromeClient and turns on cookies, JavaScript and storage. onNewIntent picks the URL and shows
 * the loader, which WebClient hides once a page is drawn or finished. Links the page follows are
 * loaded back into the same WebView. File uploads go through ChromeClient, which launches the
 * system picker and holds the page's callback in uploadFilesCallback until onActivityResult
 * delivers the chosen files.
 */
package com.veltaza.feedc.screens.webview

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.NetworkManager
import kotlinx.android.synthetic.main.activity_webview.*

class WebViewActivity: BaseActivity<BasePresenter<*>>() {

    private val HOST = "newsapp.example"
    private val START_PAGE = "https://$HOST"

    // Pairs the picker launched in ChromeClient.onShowFileChooser with its result in
    // onActivityResult; results with any other request code leave uploadFilesCallback untouched.
    private val FILE_PICKER_REQUEST_CODE = 2897

    private var browser: WebViewClient? = null
    private var chromeClient: WebChromeClient? = null

    override fun getLayoutResource(): Int {
        return R.layout.activity_webview
    }

    override fun initTextFieldsRemote() {
        browser = WebClient()
        chromeClient = ChromeClient()

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance is set per WebView and exists only from Lollipop, so
            // older devices keep their default.
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }

        webView?.webViewClient = browser!!
        webView?.webChromeClient = chromeClient

        webView?.settings?.loadsImagesAutomatically = true
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.setAppCacheEnabled(true)
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true
        webView?.settings?.domStorageEnabled = true
        webView?.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        // Sends the launch intent through the same URL choice used when the running activity
        // receives a new intent, so a cold start and a later push or link behave alike.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val openType: PushOpenType? = intent?.getSerializableExtra("open") as? PushOpenType
        val valueId: String? = intent?.getStringExtra("value_id")

        var dataString: String? = null

        if(openType != null) {
            when(openType) {
                PushOpenType.POST -> {
                    webView?.loadUrl("$START_PAGE/post/$valueId")
                    return
                }
                else -> {}
            }
        }

        // Otherwise the intent's data URI is loaded as it stands only when
        // NetworkManager.isFeedcDeepLink accepts it for PushOpenType.POST; any other intent falls
        // back to the start page.
        if(NetworkManager.isFeedcDeepLink(intent?.dataString, PushOpenType.POST)) {
            dataString = intent?.dataString

            if(dataString != null) {
                webView?.loadUrl(dataString) ?: webView?.loadUrl(START_PAGE)
            } else {
                webView?.loadUrl(START_PAGE)
            }

        } else {
            webView?.loadUrl(START_PAGE)
        }

        // The loader stays visible until WebClient.onPageCommitVisible or onPageFinished hides it.
        showLoader()
    }

    override fun showLoader() {
        super.showLoader()
        loader?.visible()
    }

    override fun hideLoader() {
        super.hideLoader()
        loader?.gone()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView?.destroy()
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and closes the activity only when no earlier page
        // is left.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            finish()
        }
    }

    // Holds the page's upload callback between onShowFileChooser and onActivityResult; it is set
    // only after the picker has been launched.
    private var uploadFilesCallback: ValueCallback<Array<Uri>?>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILE_PICKER_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // parseResult gives null for a cancelled result or one with no data, and that null is
            // still passed to the callback.
            val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)

            if(uploadFilesCallback != null) {
                uploadFilesCallback?.onReceiveValue(results)
            }

            // Cleared after each picker result so a later result cannot reach a callback that has
            // already been answered.
            uploadFilesCallback = null
        }
    }

    private inner class WebClient : WebViewClient(){

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Any SSL error cancels the load rather than proceeding.
            handler?.cancel()
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            // Hiding at commit-visible as well as at finish removes the loader as soon as content
            // is drawn.
            hideLoader()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            hideLoader()
        }

        /**
         * Both overloads hand the URL to tryRedirect, which keeps navigation inside this WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return tryRedirect(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return tryRedirect(view, request?.url?.toString())
            }

            return true
        }

        /**
         * Loads the URL into the same WebView and returns true; returns false when there is nothing to load.
         */
        private fun tryRedirect(view: WebView?, url: String?): Boolean {
            if(url != null && view != null) {
                view.loadUrl(url)
                return true
            }

            return false
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>?>?, fileChooserParams: FileChooserParams?): Boolean {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = fileChooserParams?.createIntent()

                // The callback is stored only once startActivityForResult succeeds; if launching
                // throws, the call falls through to the default WebChromeClient handling.
                try {
                    startActivityForResult(intent, FILE_PICKER_REQUEST_CODE)
                    uploadFilesCallback = filePathCallback
                    return true
                } catch (e: Throwable) {

                }
            }

            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }
}
