/*
 * Shows a URL in an in-app WebView, with a bottom bar for liking, sharing and commenting on an
 * optional attached post. onCreate reads the url and post from the intent and passes the url to
 * the presenter's tryConnect. initWebView configures the WebView, loads the page and wires the
 * toolbar and comment controls. The inner BrowserWebClient keeps currentUrl and the back/forward
 * icons in step with each committed page, and decides which links are handed to other apps. The
 * WebView's resume, pause and destroy calls follow the activity lifecycle.
 */
package com.veltaza.feedc.screens.browser

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.addFilter
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.getColorWithAlpha
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.showSnackBarWithAction
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.utils.SystemUtils
import com.gw.swipeback.SwipeBackLayout

import kotlinx.android.synthetic.main.screen_browser.*

import java.net.URL

class BrowserActivity : BaseActivity<BrowserPresenter>(), OptionClickListener, BrowserView, SwipeBackLayout.OnSwipeBackListener {

    companion object {
        val URL_EXTRA = "url"
        val TITLE_EXTRA = "title"
        val POST_EXTRA = "post"
        val ALLOW_REDIRECT = "allow_redirect"
    }

    /**
     * Starts as the intent's url, then is replaced by initWebView and on every committed page. The
     * "open in browser" and "copy link" options act on this value.
     */
    private var currentUrl: String? = null
    private var browser: WebViewClient? = null

    /**
     * Back and forward start greyed out with no listener, and BrowserWebClient enables them once
     * history exists. The comment bar appears only when a post was passed and
     * SharedPreferenceManager.isOnline() is true. Its 64 dp bottom padding keeps page content from
     * sitting under the bar.
     */
    override fun initTextFieldsRemote() {
        commentView?.hint = K.string.writeAComment()
        commentView?.addFilter(InputFilter.LengthFilter(5000))

        forward_icon?.setImageColorResId(R.color.textNotActive)
        forward_icon?.setOnClickListener(null)
        back_icon?.setImageColorResId(R.color.textNotActive)
        back_icon?.setOnClickListener(null)

        if (presenter?.postModel != null && SharedPreferenceManager.isOnline()) {
            input_container?.visible()
            browserView?.setPadding(0, 0, 0, dp2px(resources, 64f))
        } else {
            input_container?.gone()
            browserView?.setPadding(0, 0, 0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter and post are assigned before super.onCreate, so they already exist for
        // anything the base class runs during it.
        setPresenter(BrowserPresenter(this, this))
        currentUrl = intent.getStringExtra(URL_EXTRA)
        presenter?.postModel = intent?.getParcelableExtra<PostModel>(BrowserActivity.POST_EXTRA)
        super.onCreate(savedInstanceState)
        val url = currentUrl

        // Without a url extra the screen closes at once, and the return skips tryConnect and the
        // rest of the setup.
        if (url == null) {
            finish()
            return
        }
        presenter?.tryConnect(url)
        initPostProperties(presenter?.postModel)
        swipeView?.setSwipeBackListener(this)
        webview_title?.text = intent.getStringExtra(BrowserActivity.TITLE_EXTRA)
    }

    override fun onViewPositionChanged(mView: View, swipeBackFraction: Float, swipeBackFactor: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // The status bar alpha fades as the swipe progresses: fraction 0 gives 127, 0.5 gives
            // 63, and 1 gives 0. statusBarColor needs Lollipop or later.
            window?.statusBarColor = resources.getColorWithAlpha(R.color.blackAlpha50, ((1 - swipeBackFraction) * 127).toInt())
    }

    override fun onViewSwipeFinished(mView: View, isEnd: Boolean) {
        // Only a swipe that reaches the end closes the screen, and it uses finish's no-animation
        // transition.
        if (isEnd) finish()
    }

    override fun showLoader() {
        loader?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        loader?.gone()
        super.hideLoader()
    }

    override fun onResume() {
        super.onResume()
        browserView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        browserView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        browserView?.destroy()
    }

    /**
     * A null or zero count shows an empty label rather than "0". This method also re-registers
     * both click listeners each time it runs.
     */
    override fun initPostProperties(postModel: PostModel?) {
        if ((postModel?.shareCount ?: 0) > 0) {
            share_count?.text = postModel?.shareCount?.bigNumberFormat()
        } else {
            share_count?.text = ""
        }
        share_button?.setOnClickListener{ _ ->
            NavigationManager.getInstance(this).navigateToSharingPopup(postModel?.shareUrl, ShareType.POST, "Post View", postModel)
        }
        if ((postModel?.upvoteCount ?: 0) > 0) {
            like_count?.text = postModel?.upvoteCount?.bigNumberFormat()
        } else {
            like_count?.text = ""
        }
        // A null isUpvoted counts as not upvoted, so the icon is painted white.
        if (postModel?.isUpvoted ?: false) {
            ic_like?.setImageColorResId(R.color.green)
            like_count?.setTextColor(resources.getColor(R.color.green))
        } else {
            ic_like?.setImageColorResId(android.R.color.white)
            like_count?.setTextColor(resources.getColor(android.R.color.white))
        }
        // Likes update the model first and then call the presenter, and initPostProperties
        // repaints from the changed model. For example, 5 upvotes that are already upvoted become
        // 4 and not upvoted. With a null post the ?. assignments do nothing, and the presenter
        // still receives null. When offline, only the unauthorized popup is shown and nothing
        // changes.
        like_button?.setOnClickListener {
            if (!SharedPreferenceManager.isOnline()) {
                DialogsManager.showUnauthorizedPopup(this)
                return@setOnClickListener
            }
            if (postModel?.isUpvoted ?: false) {
                postModel?.upvoteCount = (postModel?.upvoteCount ?: 0) - 1
                postModel?.isUpvoted = false
                presenter?.removeUpvotePost(postModel)
            } else {
                postModel?.upvoteCount = (postModel?.upvoteCount ?: 0) + 1
                postModel?.isUpvoted = true
                presenter?.upvotePost(postModel)
                DialogsManager.showEnableNotificationDialogIfNeed(this)
            }
            initPostProperties(postModel)
        }
    }

    override fun initWebView(url: String) {
        currentUrl = url
        browser = BrowserWebClient()
        browserView?.webViewClient = browser!!
        // The cache and history are cleared before loadUrl, so the first loaded page is the start
        // of back navigation.
        browserView?.clearCache(true)
        browserView?.clearHistory()
        browserView?.settings?.loadsImagesAutomatically = true
        // JavaScript and DOM storage are enabled. Pinch zoom works, but the on-screen zoom buttons
        // are hidden.
        browserView?.settings?.javaScriptEnabled = true
        browserView?.settings?.setSupportZoom(true)
        browserView?.settings?.domStorageEnabled = true
        browserView?.settings?.builtInZoomControls = true
        browserView?.settings?.displayZoomControls = false
        browserView?.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        browserView?.loadUrl(url)

        refresh_icon?.setOnClickListener { browserView?.reload() }

        close_icon?.setOnClickListener{ close() }
        options_icon?.setOnClickListener {
            // The option labels passed here are the same strings that onOptionBottomSheetClicked
            // matches against.
            DialogsManager.showOptionsBottomSheet(this, force = true, onOptionClicked = this@BrowserActivity, items = arrayOf(K.string.openInBrowser(), K.string.shareCopyLink()))
        }

        send?.setOnClickListener{
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Comments Button Taped", "Post View", null)
            // Raw hashtags are converted before mentionsText is read. A comment is sent only when
            // the post has an id.
            PostingRepository.replaceRawHahstagsIntoMention(commentView)
            presenter?.postModel?.id?.let { id ->
                presenter?.comment(commentView?.mentionsText,  emptyList(), id)
            }
        }

        clear_button?.setOnClickListener { clearCommentInput() }
        // On focus, the field widens to the screen width minus 104 dp over 200 ms. For example, a
        // 1080 px screen at density 3 gives 1080 - 312 = 768 px. Clear and send appear only after
        // the widening ends.
        commentView?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && commentView?.visibility == View.VISIBLE) {
                ViewPropertyObjectAnimator
                        .animate(commentView)
                        .width(getScreenWidth() - dp2px(resources, 104f))
                        .setDuration(200)
                        .withStartAction {
                            commentView?.gravity = Gravity.CENTER_VERTICAL
                            like_button?.animate()?.alpha(0f)?.setDuration(100)?.withEndAction {
                                like_button?.gone()
                                // Alpha is reset after hiding, so a later visible() call in
                                // clearCommentInput shows the button fully opaque.
                                like_button?.alpha = 1f
                            }?.start()
                            share_button?.animate()?.alpha(0f)?.setDuration(100)?.withEndAction {
                                share_button?.gone()
                                share_button?.alpha = 1f
                            }?.start()
                        }
                        .withEndAction {
                            clear_button?.visible()
                            send?.visible()
                        }
                        ?.start()
            }
        }
    }

    override fun onOptionBottomSheetClicked(option: String) {
        // The option is matched by its display text, so these labels must equal the ones given to
        // the bottom sheet.
        when(option) {
            K.string.openInBrowser() -> {
                // This hands the current page to whatever app handles ACTION_VIEW for it.
                currentUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
            K.string.shareCopyLink() -> {
                SystemUtils.copyText(this, currentUrl)
                showSnackBarWithAction(coordinatorView, K.string.shareLinkCopied(), iconResID = R.drawable.ic_copy, iconColorResID = R.color.videoGalleryTextMain)
            }
        }
    }

    /**
     * Reverses the focus animation: the keyboard is hidden, the field returns to WRAP_CONTENT
     * width and centred text, and like/share return in place of clear/send.
     */
    override fun clearCommentInput() {
        hideSoftKeyboard()
        commentView?.setText("")
        clear_button?.gone()
        send?.gone()
        like_button?.visible()
        share_button?.visible()
        commentView?.gravity = Gravity.CENTER
        commentView?.setWidthPX(ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onBackPressed() {
        // Back first steps through the WebView's history, and only closes the screen when no
        // earlier page remains.
        if (browserView?.canGoBack() == true) {
            browserView?.goBack()
        } else {
            close()
        }
    }

    override fun close() {
        // finish sets a (0, 0) transition, and the override right after replaces it. Close
        // therefore slides down, while a plain finish does not animate.
        finish()
        overridePendingTransition(0, R.anim.slide_down_out)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    inner class BrowserWebClient : WebViewClient() {

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // On any SSL error the load is cancelled, so a page with a certificate error is never
            // shown.
            handler?.cancel()
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            currentUrl = url
            // A post deep link whose last path segment differs from this post's id, such as a
            // segment 123 while the id is 456, hides the comment bar and removes the padding.
            // Nothing in this client shows the bar again.
            if (NetworkManager.isFeedcDeepLink(url, PushOpenType.POST) && URL(url).path.split("/").lastOrNull() != presenter?.postModel?.id) {
                //If was redirected to other post, then hide comments
                input_container?.gone()
                browserView?.setPadding(0, 0, 0, 0)
            }
            // Icons and listeners are refreshed from the WebView's history on each committed page.
            // A disabled button gets a null listener.
            if (view?.canGoBack() == true) {
                back_icon?.setImageColorResId(R.color.textMain)
                back_icon?.setOnClickListener { view?.goBack() }
            } else {
                back_icon?.setImageColorResId(R.color.textNotActive)
                back_icon?.setOnClickListener(null)
            }

            if (view?.canGoForward() == true) {
                forward_icon?.setImageColorResId(R.color.textMain)
                forward_icon?.setOnClickListener { view?.goForward() }
            } else {
                forward_icon?.setImageColorResId(R.color.textNotActive)
                forward_icon?.setOnClickListener(null)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // The request-based branch runs only from Lollipop upward. Otherwise it returns false
            // and the WebView loads the link itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val url = request?.url?.toString()
                if (url != null) {
                    try {
                        val parsedUrl = URL(url)
                        // A scheme that java.net.URL can parse but that is not http(s) goes to an
                        // external app. It only does so if some activity resolves it and it is not
                        // a feedc link.
                        if (parsedUrl.protocol != "http" && parsedUrl.protocol != "https") {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            if (packageManager.queryIntentActivities(intent, 0).isNotEmpty() && !NetworkManager.isFeedcLink(url)) {
                                startActivity(intent)
                                return true
                            }
                        }
                    } catch (e: Throwable) {
                        //Intent with other scheme then http or https
                        try {
                            val intent = if (url.startsWith("intent://")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // Intents built from web content must not target a specific component
                            intent.component = null
                            // Clearing the selector as well means the parsed intent is resolved
                            // only by its action and data.
                            intent.selector = null
                            if (packageManager.queryIntentActivities(intent, 0).isNotEmpty() && !NetworkManager.isFeedcLink(url)) {
                                startActivity(intent)
                                return true
                            }
                        } catch (ex: Throwable) {

                        }
                    }
                    // Everything not handed off is loaded explicitly in this WebView, and true is
                    // returned. This includes http(s) links, unresolvable schemes and links whose
                    // parsing failed silently above.
                    view?.loadUrl(url)
                    return true
                }
            }
            return false
        }
    }
    /**
     * Supplies the layout that the synthetic view references in this class come from.
     */
    override fun getLayoutResource(): Int {
        return R.layout.screen_browser
    }
}
