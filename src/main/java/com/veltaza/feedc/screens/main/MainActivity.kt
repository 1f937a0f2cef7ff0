/*
 * Hosts the app's main screen: a five-tab bottom bar where each tab except posting backs its own
 * FragNav fragment stack, plus routing of share intents and push payloads to screens. The launch
 * intent is replayed through onNewIntent after a delay, so shares and pushes follow the same path
 * at startup and while running. Tab highlighting follows the stack FragNav reports in
 * onTabTransaction, not the tapped tab. Badges come from NotificationManager, and post-upload
 * progress, errors and results come from PostUploadingManager as snackbars. Every listener
 * registered in onCreate is removed in onDestroy.
 */
package com.veltaza.feedc.screens.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseSnackBar
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.database.realm.RealmManager
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.isInternetConnectionError
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.showSnackBarWithAction
import com.veltaza.feedc.extensions.showSnackBarWithMultipleActions
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.uploading.PostUploadingListener
import com.veltaza.feedc.network.uploading.PostUploadingManager
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.veltaza.feedc.screens.event_detail.EventDetailFragment
import com.veltaza.feedc.screens.event_list.EventListFragment
import com.veltaza.feedc.screens.feed.new_api.drafts.DraftListActivity
import com.veltaza.feedc.screens.feed.new_api.home.HomeFeedFragment
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedFragment
import com.veltaza.feedc.screens.notifications.InboxFragment
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.screens.search.main.SearchFragment
import com.veltaza.feedc.screens.unauthorized.UnauthorizedFragment
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.view.snackbars.UploadingSnackBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.tabs.TabLayout
import com.joooonho.SelectableRoundedImageView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the callbacks for root fragments, tab taps, notification counts and uploads, so the
 * activity itself is the listener handed to each of those managers.
 */
class MainActivity : BaseActivity<MainPresenter>(),
    FragNavController.RootFragmentListener,
    TabLayout.OnTabSelectedListener,
    NotificationManager.NewNotificationsListener,
    MainView,
    PostUploadingListener {

    // number of tabs in app
    override fun getNumberOfRootFragments() = 5

    // tabs indexes
    private val TAB_HOME = 0
    private val TAB_EXPLORE = 1
    /**
     * The posting tab has no fragment stack: selecting it launches the posting flow, and
     * getRootFragment has no branch for index 2, so asking for it throws.
     */
    private val TAB_POSTING = 2
    /**
     * This tab's badge shows the combined count of new messages and new notifications.
     */
    private val TAB_ACTIVITY = 3
    /**
     * The profile tab shows the user's avatar instead of a tinted icon, so the tinting in fillTab
     * and unFillTab skips it.
     */
    private val TAB_PROFILE = 4

    /**
     * Non-null while an upload snackbar exists. Its onDismissed callback resets it to null, so the
     * next progress event builds a new snackbar.
     */
    private var uploadingSnackBar: UploadingSnackBar? = null

    // DrawableID for tabIcons
    private val mTabIconsNotActive = intArrayOf(
        R.drawable.ic_home,
        R.drawable.ic_search,
        R.drawable.ic_posting,
        R.drawable.ic_inbox
    )

    /**
     * The layout must provide bottom_navigation, container, coordinator and bottom_layout, which
     * are looked up by id throughout.
     */
    override fun getLayoutResource() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is set before super.onCreate, so it already exists while the base class's
        // onCreate runs.
        presenter = MainPresenter(this, this)
        super.onCreate(savedInstanceState)
        // Registration here is undone in onDestroy, matching the other listener and bus
        // registrations below.
        PostUploadingManager.addListener(this)
        LocationManager.onStart(null)
        // Needed for onUserProfileChanged to receive ChangeUserProfileEvent.
        EventBus.getDefault().register(this)
        NotificationManager.setNotificationsListener(this)

        // hide the bottom bar while the keyboard is open
        setKeyboardListener {
            // The flag is true while the keyboard is shown.
            if (it) {
                hideBottomBar()
            } else {
                showBottomBar()
            }
        }

        // The result is a nullable Boolean because the intent may be null, hence the comparison
        // with true.
        val isDayNightRestart = intent?.getBooleanExtra(IS_DAYNIGHT_MODE_RESTART, false)
        if (isDayNightRestart == true) {
            // After a day/night restart the user is returned to settings, and the UI is built at
            // once without asking for location permission.
            NavigationManager.getInstance(this).navigateToSettings(isDayNightRestart)
            initUI()
        } else {
            // All three outcome callbacks call initUI, so the screen is built whatever the
            // permission result.
            PermissionManager.requestLocationPermission(this, { initUI() }, { initUI() }, { initUI() })
        }

        presenter?.sendPushToken()
    }

    private fun initUI() {
        // The unauthorized popup appears only when isOnline is false and the startup flag says it
        // has not yet been shown.
        if (!SharedPreferenceManager.isOnline() && !DialogsManager.startupUnauthorizedPopupShown) {
            DialogsManager.showUnauthorizedPopup(this)
        }
        // Tabs are created before navigation is set up, so the tab views exist when fillTab looks
        // them up for each tab transaction.
        initTabs()
        initFragmentNavigation(R.id.container, this, this)
        // Navigation always starts on the home stack.
        navigationController?.initialize(TAB_HOME)

        if (SharedPreferenceManager.isShouldUpdateApp) {
            DialogsManager.showUpdateAppDialog(this)
        }

        // After the animation time, the launch intent is replayed so share or push payloads are
        // handled on top of the home stack.
        Handler().postDelayed({
            onNewIntent(intent)

            // A value of 1 marks a changed privacy policy.
            if (ConfigManager.getUserModel()?.privacyPolicyChanged == 1) {
                DialogsManager.showUpdatedPrivacyPolicyDialog(this)
            }

        }, resources.getInteger(R.integer.animation_time).toLong())
    }

    /**
     * Example: 3 messages and 4 notifications while on home show bigNumberFormat(7) on the
     * activity tab. When the activity tab is current, or both counts are 0, the badge is hidden.
     */
    override fun handleNewNotifications(newNotifications: Int, newMessages: Int) {
        if ((newMessages > 0 || newNotifications > 0) && navigationController?.currentStackIndex != TAB_ACTIVITY) {
            val newInfo = (newMessages + newNotifications).bigNumberFormat()
            showBadge(newInfo, TAB_ACTIVITY)
        } else {
            hideBadge(TAB_ACTIVITY)
        }
    }

    /**
     * Shared images or videos go to a new post only while isOnline is true. If EXTRA_STREAM is not
     * a Uri, or the type is neither image/ nor video/, the intent falls through to push handling
     * below.
     */
    override fun onNewIntent(intent: Intent?) {
        if (SharedPreferenceManager.isOnline() && Intent.ACTION_SEND == intent?.action && intent.type?.startsWith("image/") == true) {
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
                NavigationManager.getInstance(this).navigateToNewPost(
                    imageUri = it
                )
                // Returning here skips both push handling and super.onNewIntent.
                return
            }
        } else if (SharedPreferenceManager.isOnline() && Intent.ACTION_SEND == intent?.action && intent.type?.startsWith("video/") == true) {
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
                NavigationManager.getInstance(this).navigateToNewPost(
                    videoUri = it
                )
                return
            }
        }
        // Push intents carry the target type under "open" and the target id or key as a string
        // under "value_id". Any missing or unknown type matches the empty else branch.
        val action = intent?.getSerializableExtra("open") as? PushOpenType
        val value =  intent?.getStringExtra("value_id")
        when(action) {
            PushOpenType.CHAT -> {
                // Selecting the tab triggers onTabSelected, which switches to the activity stack
                // before the chat opens.
                findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(TAB_ACTIVITY)?.select()
                // Only numeric, non-zero ids open a chat: "abc", "0" or a missing value do nothing
                // beyond switching tabs.
                if(value?.toLongOrNull() != null && value?.toLongOrNull() != 0L) {
                    NavigationManager.getInstance(this).navigateToChat(value.toLong(), ChatFragment.FROM_PUSH)
                }
            }

            PushOpenType.STREAM,
            PushOpenType.LIVE,
            PushOpenType.LIVESTREAM -> {
                if(value?.toLongOrNull() != null && value.toLongOrNull() != 0L) {
                    // The live stream screen receives a one-element list holding a Stream that has
                    // only its id set.
                    NavigationManager.getInstance(this).navigateToLiveStream(ArrayList<Stream>().apply {
                        add(Stream().apply { id = value.toLong() })
                    })
                }
            }

            PushOpenType.POST -> {
                // The value is passed on unchecked, so a null id reaches navigateToPostView.
                NavigationManager.getInstance(this).navigateToPostView(value)
            }

            PushOpenType.EVENT -> {
                if(value?.toLongOrNull() != null && value?.toLongOrNull() != 0L) {
                    // Pushed onto the current tab's stack with a slide-in animation, with an Event
                    // that carries only its id.
                    pushFragment(EventDetailFragment.newInstance(Event().apply { this.id = value.toLongOrNull() }),
                        R.anim.slide_to_left_in)
                }
            }
            PushOpenType.NOTIFICATIONS -> {
                findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(TAB_ACTIVITY)?.select()
            }
            PushOpenType.PLACE -> {
                if (value != null) {
                    pushFragment(UniversalFeedFragment.newInstance(value), R.anim.slide_to_left_in)
                }
            }
            PushOpenType.EVENTS_LIST -> {
                if (value != null) {
                    pushFragment(EventListFragment.newInstance(value), R.anim.slide_to_left_in)
                }
            }
            PushOpenType.USER -> {
                // A string of digits opens the user by numeric id, and anything else is passed as
                // a second argument with a null id. An empty string or a number too large for Long
                // passes isDigitsOnly but gives null from toLongOrNull, so nothing opens.
                if(value != null && TextUtils.isDigitsOnly(value)) {
                    value.toLongOrNull()?.let {
                        NavigationManager.getInstance(this).navigateToUser(it)
                    }
                } else {
                    NavigationManager.getInstance(this).navigateToUser(null, value)
                }
            }
            else -> {}
        }

        // Reached for all push types, and for share intents that were not routed to a new post.
        super.onNewIntent(intent)
    }

    private fun initTabs() {
        // Builds numberOfRootFragments (5) tabs from the tab_bottom layout. Each badge and
        // selection indicator starts invisible.
        for (i in 0 until numberOfRootFragments) {
            val tab =
                findViewById<TabLayout>(R.id.bottom_navigation)?.newTab()?.setCustomView(R.layout.tab_bottom)
            tab?.customView?.findViewById<ImageView>(R.id.bottom_tab_image)?.let {
                if (i == TAB_PROFILE) {
                    // Only a SelectableRoundedImageView gets the 20dp corners; the avatar is
                    // cropped and loaded either way.
                    val imageView: SelectableRoundedImageView? = it as? SelectableRoundedImageView
                    imageView?.setCornerRadiiDP(20f, 20f, 20f, 20f)
                    it.scaleType = ImageView.ScaleType.CENTER_CROP
                    ImageUtils.loadAvatar(it, ConfigManager.getUserModel()?.photo)
                } else {
                    // Only reached for indices 0 to 3, which match the four entries in
                    // mTabIconsNotActive.
                    it.setImageResource(mTabIconsNotActive[i])
                    it.setImageColorResId(R.color.tabBar)
                }
            }
            tab?.customView?.findViewById<TextView?>(R.id.badge)?.invisible()
            tab?.customView?.findViewById<View?>(R.id.tab_indicator)?.invisible()
            findViewById<TabLayout>(R.id.bottom_navigation)?.addTab(tab!!)
        }
        // Added after the tabs, so the automatic selection of the first added tab does not reach
        // onTabSelected.
        findViewById<TabLayout>(R.id.bottom_navigation)?.addOnTabSelectedListener(this)
    }

    /**
     * Tapping the current tab again returns its stack to the root. On home, if the feed is already
     * on top, it scrolls up and refreshes instead.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        val index = tab?.position
        when (index) {
            TAB_HOME -> {
                if (navigationController?.currentFrag is HomeFeedFragment) {
                    (navigationController?.currentFrag as? HomeFeedFragment)?.scrollUpAndRefresh()
                } else {
                    clearStack()
                }
            }
            // The posting tab stays selected after launching the flow, so a second tap arrives as
            // a reselect and must launch the flow again.
            TAB_POSTING -> onTabSelected(tab)
            else -> clearStack()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null position falls back to 0, clearing the home badge.
        hideBadge(tab?.position ?: 0)
        when (tab?.position) {
            TAB_HOME -> {
                AnalyticsManager.getInstance(this)?.sendTabBarEvent("Taped Home Button")
            }
            TAB_EXPLORE -> {
            }
            TAB_POSTING -> {
                AnalyticsManager.getInstance(this)?.sendTabBarEvent("Taped Create a New Post")
            }
            TAB_ACTIVITY -> {
                AnalyticsManager.getInstance(this)?.sendTabBarEvent("Taped on notifications")
            }
        }
        // Posting opens a separate flow without switching stacks. Other tabs switch with
        // allowStateLoss, so a switch after state saving does not throw.
        if (tab?.position == TAB_POSTING) {
            NavigationManager.getInstance(this).navigateToPostingFlow()
        } else {
            navigationController?.switchTab(
                tab?.position ?: 0,
                FragNavTransactionOptions.newBuilder().allowStateLoss(true).build()
            )
        }
    }

    /**
     * Example: fillTab(1) tints tab 1 with tabBarSelected and shows its indicator, then unFillTab
     * resets tabs 0, 2, 3 and 4.
     */
    private fun fillTab(tab: Int) {
        findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(tab)?.let {
            it.customView?.findViewById<ImageView>(R.id.bottom_tab_image)?.let { imageView ->
                if (tab != TAB_PROFILE) {
                    imageView.setImageColorResId(R.color.tabBarSelected)
                }
            }
        }
        findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(tab)?.let {
            it.customView?.findViewById<View?>(R.id.tab_indicator)?.visible()
        }

        val tabsCount = findViewById<TabLayout?>(R.id.bottom_navigation)?.tabCount ?: 0
        for (i in 0 until tabsCount) {
            if (i != tab) {
                unFillTab(i)
            }
        }
    }

    /**
     * FragNav calls this when the visible stack changes. Highlighting follows that index, so the
     * posting tab, which never switches stacks here, is not highlighted this way.
     */
    override  fun onTabTransaction(fragment: Fragment?, index: Int) {
        super.onTabTransaction(fragment, index)
        fillTab(index)
    }

    /**
     * Restores the tabBar tint (except on profile) and hides the indicator.
     */
    private fun unFillTab(tab: Int) {
        findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(tab)?.let {
            it.customView?.findViewById<ImageView>(R.id.bottom_tab_image)?.let { imageView ->
                if (tab != TAB_PROFILE) {
                    imageView.setImageColorResId(R.color.tabBar)
                }
            }
        }
        findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(tab)?.let {
            it.customView?.findViewById<View?>(R.id.tab_indicator)?.invisible()
        }
    }

    /**
     * Does nothing if the tab or its badge view is missing.
     */
    private fun showBadge(newInfo: CharSequence, tabIndex: Int) {
        val tab = findViewById<TabLayout>(R.id.bottom_navigation)
            ?.getTabAt(tabIndex)
        val badge: TextView? = tab
            ?.customView
            ?.findViewById(R.id.badge)
        badge?.visible()
        badge?.text = newInfo
    }

    /**
     * Clears the text as well as hiding it, so a later showBadge starts fresh.
     */
    private fun hideBadge(tab: Int) {
        findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(tab)?.let {
            it.customView?.findViewById<TextView?>(R.id.badge)?.let { badge ->
                badge.text = ""
                badge.invisible()
            }
        }
    }

    /**
     * The profile root depends on isOnline when FragNav requests it: the user's own feed without a
     * back button, or an unauthorized placeholder.
     */
    override fun getRootFragment(index: Int) = when (index) {
        TAB_HOME -> HomeFeedFragment()
        TAB_EXPLORE -> SearchFragment()
        TAB_ACTIVITY -> InboxFragment()
        TAB_PROFILE -> if (SharedPreferenceManager.isOnline()) {
            UserFeedFragment.newInstance(ConfigManager.getUserModel()?.id, showBackButton = false)
        } else {
            UnauthorizedFragment.newInstance(
                K.string.unauthorizedFeedTitle(),
                K.string.unauthorizedFeedSubtitle(),
                R.drawable.image_unauthorized, true, true
            )
        }
        else -> throw IllegalStateException("Need to send an index that we know")
    }

    override fun initTextFieldsRemote() { }

    private fun showBottomBar() {
        findViewById<LinearLayout?>(R.id.bottom_layout)?.visible()
    }

    private fun hideBottomBar() {
        findViewById<LinearLayout?>(R.id.bottom_layout)?.gone()
    }

    /**
     * A draft chosen from the draft list reopens as an old draft, and an OK result without a post
     * starts a fresh posting flow.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DraftListActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            val model: PostModel? = data?.getParcelableExtra("result_post")
            if (model != null) {
                NavigationManager.getInstance(this).navigateToNewPost(
                    post = model,
                    isOldDraft = true
                )
            } else {
                NavigationManager.getInstance(this).navigateToPostingFlow()
            }
        }
        if (requestCode == PostingActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // PostingActivity sets this flag when a post was saved to drafts.
            if (data?.getBooleanExtra("show_draft_snackbar", false) == true) {
                showPostDraftedSnackbar()
            }
        }
    }

    /**
     * Order of checks: at a stack root, home finishes the activity and any other tab returns to
     * home. Deeper in a stack, SearchFragment handles back itself, and anything else pops one
     * fragment.
     */
    override fun onBackPressed() {
        hideSoftKeyboard()
        hideLoader()
        if (navigationController != null) {

            if (navigationController?.currentStack?.size ?: 0 <= 1) {
                if (navigationController?.currentStackIndex == 0) {
                    finish()
                } else {
                    findViewById<TabLayout?>(R.id.bottom_navigation)?.getTabAt(TAB_HOME)?.select()
                }
            } else {
                if (navigationController?.currentFrag is SearchFragment) {
                    (navigationController?.currentFrag as? SearchFragment)?.back()
                } else {
                    popFragment()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Undoes each registration from onCreate, marks pending chat messages as failed through Realm,
     * and disconnects the socket before super.onDestroy.
     */
    override fun onDestroy() {
        PostUploadingManager.removeListener(this)
        LocationManager.onStop()
        EventBus.getDefault().unregister(this)
        RealmManager.getInstance(this)?.notifyMessageSendingFailed()
        NotificationManager.removeNotificationsListener(this)
        if (SharedPreferenceManager.isRelease()) {
            // Pending Mixpanel events are flushed only in release builds.
            MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN").flush()
        }
        SocketManager.disconnect()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread. The profile tab avatar reloads only when the changed profile
     * has the current user's id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserProfileChanged(event: ChangeUserProfileEvent) {
        if (event.userModel?.id == ConfigManager.getUserModel()?.id) {
            findViewById<TabLayout>(R.id.bottom_navigation)
                ?.getTabAt(TAB_PROFILE)
                ?.customView?.findViewById<ImageView>(R.id.bottom_tab_image)?.let {
                ImageUtils.loadAvatar(it, event.userModel?.photo)
            }
        }
    }

    override fun onDraftPostComplete(post: PostModel?) { }

    /**
     * Draft uploads report no errors. A connection error shows an indefinite snackbar whose retry
     * re-uploads the same post with the same status. Other errors dismiss the progress snackbar
     * and reopen the editor as EDIT or POST with the failed post.
     */
    override fun onPostUploadingError(
        error: String?,
        throwable: Throwable?,
        post: PostModel?,
        postingStatus: PostingRepository.PostingStatus
    ) {
        if (postingStatus == PostingRepository.PostingStatus.DRAFT) {
            return
        }
        if (throwable?.isInternetConnectionError() == true) {
            showSnackBarWithMultipleActions(
                findViewById(R.id.coordinator),
                K.string.errorFailedToUploadPost(),
                R.drawable.ic_wifi,
                R.color.videoGalleryTextMain,
                0, BaseTransientBottomBar.LENGTH_INDEFINITE,
                K.string.retry(), { post?.let { PostUploadingManager.uploadPost(it, postingStatus) } },
                K.string.cancel()
            )
        } else {
            uploadingSnackBar?.dismiss()
            NavigationManager.getInstance(this).navigateToNewPost(
                if (postingStatus == PostingRepository.PostingStatus.EDIT) {
                    PostingType.EDIT
                } else {
                    PostingType.POST
                },
                post = post,
                isOldDraft = post?.isOldDraft ?: false
            )
        }
    }

    /**
     * Example: the start event sends 0, which creates and shows the snackbar; a later 40 updates
     * that same snackbar while it is shown. If the coordinator is missing, no snackbar is made.
     */
    override fun onPostUploadingProgress(progress: Int) {
        if (uploadingSnackBar?.isShown == true) {
            uploadingSnackBar?.updateProgress(progress)
        } else {
            val sbView = findViewById<CoordinatorLayout?>(R.id.coordinator)
            (sbView as? ViewGroup)?.let {
                uploadingSnackBar = UploadingSnackBar.make(it, K.string.postUploading(), progress = progress)
                uploadingSnackBar?.addCallback(object :
                    BaseTransientBottomBar.BaseCallback<BaseSnackBar>() {
                    override fun onDismissed(transientBottomBar: BaseSnackBar?, event: Int) {
                        uploadingSnackBar = null
                    }
                })
                uploadingSnackBar?.show()
            }
        }
    }

    /**
     * Starting an upload shows the progress snackbar at 0.
     */
    override fun onPostUploadingStarted(post: PostModel, postingStatus: PostingRepository.PostingStatus) {
        onPostUploadingProgress(0)
    }

    /**
     * The success snackbar appears only if the uploaded post has an id.
     */
    override fun onPostUploadingComplete(post: PostModel?) {
        showPostUploadedToast(post?.id, K.string.yourPostIsReady())
    }

    /**
     * Its action opens the draft list popup.
     */
    private fun showPostDraftedSnackbar() {
        showSnackBarWithAction(
            findViewById(R.id.coordinator),
            K.string.postSavedInDrafts(),
            actionText = K.string.goToDrafts(),
            iconResID = R.drawable.validation_success_icon,
            action = { NavigationManager.getInstance(this).navigateToDraftListPopup() }
        )
    }

    private fun showPostUploadedToast(id: String?, text: String) {
        // Without an id there is nothing to link to, so no snackbar is shown.
        id ?: return
        showSnackBarWithAction(
            findViewById(R.id.coordinator),
            text,
            actionText = K.string.view(),
            iconResID = R.drawable.validation_success_icon,
            action = { NavigationManager.getInstance(this).navigateToPostView(id) }
        )
    }

    companion object {
        /**
         * Intent extra key read in onCreate to detect a restart caused by a day/night mode change.
         */
        const val IS_DAYNIGHT_MODE_RESTART = "is_day_night_mode_restarted"
    }
}
