/*
 * Shows one user's profile header above a paginated list of that user's posts, with follow, chat,
 * block, report and share actions. onViewCreated creates a UserFeedPresenter with this fragment as
 * its view, seeds its userModel from the arguments, wires the list and listeners, then calls
 * getUserProfile. The UserFeedView overrides (setUserProfile, setUserProperties,
 * updateUserProfileFollowState, setPaginationParams) redraw the screen, and presenter.userModel is
 * the state they share. Scrolling the app bar shrinks the big avatar toward the toolbar avatar.
 * Event bus subscribers patch presenter.userModel when the same user is edited, followed or
 * blocked elsewhere.
 */
package com.veltaza.feedc.screens.feed.new_api.user

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.BlockUserEvent
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.extensions.showSnackBarWithAction
import com.veltaza.feedc.extensions.highlightPart
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.extensions.setSpannable
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.followersLingvo
import com.veltaza.feedc.extensions.followingLingvo
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedAdapter
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedAdapter
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.followers.FollowersFragment
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.screens.settings.profile.ProfileFragment
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.screen_user_feed_new.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs
import kotlin.math.min

/**
 * The fragment is its own listener for app bar offsets, tab selection and pagination, and it is
 * also passed to FeedAdapter, so all of these callbacks land in this class.
 */
class UserFeedFragment : BaseFeedFragment<BaseActivity<*>, UserFeedPresenter>(), UserFeedView, AppBarLayout.OnOffsetChangedListener, TabLayout.OnTabSelectedListener, FeedlPaginationScrollListener.PaginationListener {

    /**
     * Built in initFeedList and also stored in the base class's adapter field; it stays null if
     * there was no context at that moment.
     */
    private var feedAdapter: BaseFeedAdapter? = null
    /**
     * Created in initFeedList on the same layout manager as the list; setPaginationParams and
     * refreshFeed update its page token.
     */
    private var paginator: FeedlPaginationScrollListener? = null

    override fun getLayoutResource(): Int = R.layout.screen_user_feed_new

    /**
     * Uses view!!, so it must only be called while the fragment's view exists.
     */
    override fun getFeedListView(): RecyclerView? {
        return view!!.feed
    }

    /**
     * The pull-to-refresh spinner is always shown, but the base loader is used only when the host
     * is UserFeedActivity; under any other host only the spinner appears.
     */
    override fun showLoader() {
        view!!.refresher?.isRefreshing = true
        if (parentActivity is UserFeedActivity) {
            super.showLoader()
        }
    }

    /**
     * Hides both indicators whatever the host, so this is safe to call after either kind of
     * showLoader.
     */
    override fun hideLoader() {
        view!!.refresher?.isRefreshing = false
        super.hideLoader()
    }

    /**
     * "Close Profile View" is sent only when the shown profile's id equals the signed-in user's
     * stored id. The context check guards the later context!!.
     */
    override fun onDestroyView() {
        if (context != null) {
            val userId = presenter?.userModel?.id
            if (userId == SharedPreferenceManager.getUserId()) {
                AnalyticsManager.getInstance(context!!)?.sendGeneralEvent("Close Profile View", "User Feed / Profile", null)
            }
        }
        super.onDestroyView()
    }

    override fun initTextFieldsRemote() {
        view!!.back?.setImageColorResId(android.R.color.white)
    }

    /**
     * Order matters here: the presenter and its seeded userModel exist before super.onViewCreated
     * and prefillUser run, and the list and listeners are wired before getUserProfile starts the
     * first load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { UserFeedPresenter(it, this) }

        // A missing key reads as 0 through Bundle.getLong. For example, newInstance(null, "alice")
        // yields id 0 and username "alice", and the screen still opens by username.
        val id = if (arguments != null) arguments!!.getLong(USER_ID_EXTRA) else 0L
        val username = if (arguments == null) null else arguments!!.getString(USER_NAME_EXTRA)

        // With neither an id nor a username there is nothing to load, so the screen closes and
        // returns before the base setup runs.
        if (id == 0L && username == null) {
            navigateBack()
            return
        }

        // Only id and username are known at this point; the rest of the model is filled in when
        // the profile is loaded.
        presenter?.apply {
            userModel = UserModel().also {
                it.id = id
                it.username = username
            }
        }

        super.onViewCreated(view, savedInstanceState)

        presenter?.prefillUser()

        initFeedList()

        // The back arrow is hidden only when arguments exist and BACK_BUTTON is false. invisible()
        // keeps its space in the toolbar.
        if (arguments != null && !arguments!!.getBoolean(BACK_BUTTON)) {
            view!!.back?.invisible()
        }

        view!!.back?.setOnClickListener { navigateBack() }
        // Tapping the toolbar scrolls the feed back to the top.
        view!!.toolbar?.setOnClickListener { scrollUp() }

        view!!.app_bar?.addOnOffsetChangedListener(this)

        // Pull-to-refresh reloads the whole profile, not just the feed page.
        view!!.refresher?.setOnRefreshListener { presenter?.getUserProfile() }

        // Opens the media viewer on a one-item list at index 0, with the avatar view passed along.
        // It does nothing while the model has no photo.
        view!!.user_avatar?.setOnClickListener {
            if (presenter?.userModel?.photo != null) {
                parentActivity?.let { activity ->
                    NavigationManager.getInstance(activity).navigateToMediaViewer(
                            arrayListOf(MediaViewerModel().also {
                                it.mediaType = MediaType.PHOTO.value
                                it.url = presenter?.userModel?.photo
                            }), 0, view!!.user_avatar)
                }
            }
        }

        // Same as the avatar tap, but for the cover image and the cover view.
        view!!.profile_cover?.setOnClickListener {
            if (presenter?.userModel?.cover != null) {
                parentActivity?.let { activity ->
                    NavigationManager.getInstance(activity).navigateToMediaViewer(
                            arrayListOf(MediaViewerModel().also {
                                it.mediaType = MediaType.PHOTO.value
                                it.url = presenter?.userModel?.cover
                            }), 0, view!!.profile_cover)
                }
            }
        }

        presenter?.getUserProfile()
        presenter?.sendFeedOpenAnalytics()
    }

    // Collapses the profile header into the toolbar while the app bar is scrolled away
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        try {
            // Pull-to-refresh is enabled only at offset 0, when the header is fully expanded, so
            // the refresh gesture cannot start while the app bar is partly scrolled.
            view!!.refresher?.isEnabled = verticalOffset == 0

            // Fills location with the toolbar avatar's screen coordinates; its x becomes the point
            // the big avatar slides toward.
            var location = IntArray(2)
            view!!.toolbar_user_avatar?.getLocationOnScreen(location)
            val avatarToX = location[0]
            val avatarFromX = resources.dp2px(24f).toFloat()

            // The header counts as collapsed after maxHeight pixels of scrolling.
            // transitionPercent is clamped to the range 0 to 1.
            val maxHeight = resources.dp2px(125f) + resources.dp2px(11f)
            val offset = abs(verticalOffset).toFloat()
            val transitionPercent = min(offset / maxHeight, 1f)

            // The avatar's parent card is moved and scaled as a single unit; it is null if the
            // parent is not a View.
            val userProfileAvatarCard = view!!.user_avatar?.parent as? View

            // Past maxHeight the toolbar becomes opaque with dark icons, the compact name and
            // avatar in the toolbar appear, and the large name, username and avatar card are
            // hidden.
            if (abs(verticalOffset) > maxHeight) {
                view!!.toolbar?.setBackgroundResource(R.color.feedCellBackground)
                view!!.back?.setImageColorResId(R.color.blackToWhite)
                view!!.share_profile?.setImageColorResId(R.color.blackToWhite)
                view!!.ic_options?.setImageColorResId(R.color.blackToWhite)

                // The share button is hidden in both branches: gone here and invisible below.
                view!!.share_profile?.gone()

                view!!.toolbar_user_header?.visible()
                view!!.user_fullname?.invisible()
                view!!.user_username?.invisible()

                userProfileAvatarCard?.invisible()
            } else {
                // Within range the toolbar stays transparent over the cover with white icons, and
                // the large header stays visible while it is animated.
                view!!.toolbar?.setBackgroundResource(android.R.color.transparent)
                view!!.back?.setImageColorResId(android.R.color.white)
                view!!.share_profile?.setImageColorResId(android.R.color.white)
                view!!.ic_options?.setImageColorResId(android.R.color.white)

                view!!.share_profile?.invisible()

                view!!.toolbar_user_header?.invisible()
                view!!.user_fullname?.visible()
                view!!.user_username?.visible()

                userProfileAvatarCard?.visible()

                // Interpolates linearly between the two x positions and scales from 1 down to 0.4.
                // For example, with maxHeight 272 and verticalOffset -136, percent is 0.5, so x
                // lies halfway and the scale is 0.7.
                userProfileAvatarCard?.x = (avatarFromX + (avatarToX - avatarFromX) * transitionPercent)
                userProfileAvatarCard?.scaleX = 1f - 0.6f * transitionPercent
                userProfileAvatarCard?.scaleY = 1f - 0.6f * transitionPercent
            }
        } catch (e: Throwable) {
        }
    }

    override fun setUserProfile(userModel: UserModel?) {
        // Own profile means the loaded id equals ConfigManager's user id; when both ids are null
        // the comparison is also true.
        val isMyProfile = userModel?.id == ConfigManager.getUserModel()?.id

        // The same photo goes to both the large avatar and the collapsed toolbar avatar, so the
        // collapse animation shows the same image in both.
        ImageUtils.loadAvatar(view!!.user_avatar, userModel?.photo)
        ImageUtils.loadAvatar(view!!.toolbar_user_avatar, userModel?.photo)
        ImageUtils.loadImage(view!!.profile_cover, userModel?.cover)

        view!!.user_fullname?.text = userModel?.fullName
        view!!.toolbar_user_fullname?.text = userModel?.fullName

        view!!.user_badge?.verifyUser(userModel?.isVerified, userModel?.isPopular, userModel?.isRSS)
        view!!.toolbar_user_fullname?.let {
            it.verifyUser(userModel?.isVerified, userModel?.isPopular, userModel?.isRSS)
        }

        view!!.user_username?.text = "@" + userModel?.username

        view!!.ic_options?.visible()
        // The listener is replaced on every call and captures this userModel. On your own profile
        // it opens settings. For other users, online sessions get share, report, block or unblock
        // (chosen by isBlocked == 1) and hide posts, while offline sessions get share only.
        view!!.ic_options?.setOnClickListener {
            if (isMyProfile) {
                navigateToSettings()
            } else {
                val options: ArrayList<String?> = if (SharedPreferenceManager.isOnline()) {
                    arrayListOf(K.string.shareProfile(),
                            K.string.report(),
                            if (userModel?.isBlocked == 1) K.string.unblockUser() else K.string.blockUser(),
                            K.string.hideUsersPost())
                } else {
                    arrayListOf(K.string.shareProfile())
                }
                showUserOptions(userModel, options)
            }
        }

        // Your own profile shows edit profile in place of chat and follow.
        if (isMyProfile) {
            view!!.chat_button?.gone()
            view!!.follow_button?.gone()

            view!!.edit_profile?.visible()
            view!!.edit_profile?.text = K.string.editProfile()
            view!!.edit_profile?.setOnClickListener { parentActivity?.pushFragment(ProfileFragment(), R.anim.fade_in) }
        } else {
            view!!.edit_profile?.gone()

            // The chat button is only made visible when online. Offline it keeps whatever
            // visibility it already had.
            if (SharedPreferenceManager.isOnline()) {
                view!!.chat_button?.visible()
            }

            view!!.follow_button?.visible()
            // Styles the follow button and installs its click listener.
            updateUserProfileFollowState(userModel)

            view!!.chat_button?.setOnClickListener { presenter?.handleChat(userModel) }
        }

        view!!.following_count?.visible()
        view!!.followers_count?.visible()


        // Each counter reads as the formatted number, a space, and the lowercased word returned
        // for that count.
        view!!.followers_count?.text = userModel?.followersCount?.bigNumberFormat() + " " + userModel?.followersCount?.followersLingvo()?.toLowerCase()
        view!!.following_count?.text = userModel?.followingCount?.bigNumberFormat() + " " + userModel?.followingCount?.followingLingvo()?.toLowerCase()
        // Offline sessions get the unauthorized popup. Online, the list opens only when the count
        // is above 0, with 0 passed for followers here and 1 for following below.
        view!!.followers_count?.setOnClickListener {
            if (!SharedPreferenceManager.isOnline()) {
                parentActivity?.let { DialogsManager.showUnauthorizedPopup(it) }

                return@setOnClickListener
            }

            if ((userModel?.followersCount ?: 0) > 0) {
                parentActivity?.pushFragment(FollowersFragment.newInstance(userModel, 0))
            }
        }
        view!!.following_count?.setOnClickListener {
            if (!SharedPreferenceManager.isOnline()) {
                parentActivity?.let { DialogsManager.showUnauthorizedPopup(it) }

                return@setOnClickListener
            }

            if ((userModel?.followingCount ?: 0) > 0) {
                parentActivity?.pushFragment(FollowersFragment.newInstance(userModel, 1))
            }
        }


        // The About label is hidden only when all three are empty: no about text, no properties
        // and not an RSS account.
        if (userModel?.about.isNullOrEmpty() && userModel?.userProperties.orEmpty().isEmpty() && userModel?.isRSS != 1) {
            view!!.about_label?.gone()
        } else {
            view!!.about_label?.visible()
            view!!.about_label?.text = K.string.about()
        }

        // RSS accounts get a generated sentence with the full name highlighted, followed by an
        // underlined learn-more span. Tapping anywhere on the text opens the RSS report flow. With
        // no context the text becomes null.
        if (userModel?.isRSS == 1) {
            view!!.about?.visible()
            view!!.about?.text = context?.let {
                val visibleText = K.string.rssProfilePageAbout(userModel?.fullName).highlightPart(
                        it,
                        userModel?.fullName?.toString() ?: "",
                        R.color.textMain,
                        R.font.helvetica_neue, 1)

                TextUtils.concat(visibleText, " ", SpannableString.valueOf(K.string.learnMore()).apply { setSpannable(it, R.color.textMain, R.font.helvetica_neue, 1, isUnderlined = true) })
            }

            view!!.about?.setOnClickListener { parentActivity?.let { activity -> NavigationManager.getInstance(activity).navigateToReportRssAccount(userModel) } }
        } else {
            // Other accounts show their own about text, or hide the field when it is empty.
            if (!userModel?.about.isNullOrEmpty()) {
                view!!.about?.visible()
                view!!.about?.text = userModel?.about
            } else {
                view!!.about?.gone()
            }
        }

        // Hashtag chips are rebuilt from scratch: the container is cleared first, so repeated
        // profile loads do not duplicate them.
        if (!userModel?.hashtags.isNullOrEmpty()) {
            view!!.top_creator_label?.visible()
            view!!.top_creator_label?.text = K.string.topWriterIn()

            view!!.user_hashtags?.visible()
            view!!.user_hashtags?.removeAllViews()
            userModel?.hashtags?.forEachIndexed { index, it ->
                view!!.user_hashtags?.let { hashtagsContainer ->
                    val hashtagView = TextView(context).also { hashtag ->
                        val params = MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT).apply {
                            // Only the first chip gets a 24dp start margin so the row lines up
                            // with the header text. Every chip gets an 8dp end gap.
                            if (index == 0) {
                                marginStart = hashtag.resources.dp2px(24f)
                            }
                            marginEnd = hashtag.resources.dp2px(8f)
                        }

                        hashtag.layoutParams = params

                        hashtag.setBackgroundResource(R.drawable.round_corners_36_controls_background)

                        hashtag.setPaddingRelative(hashtag.resources.dp2px(16f),
                                hashtag.resources.dp2px(8f),
                                hashtag.resources.dp2px(16f),
                                hashtag.resources.dp2px(8f))
                        hashtag.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
                        hashtag.textSize = 12f
                        hashtag.setTextColor(hashtag.resources.getColor(R.color.textMain))
                        // A null hashtag entry renders as a bare "#".
                        hashtag.text = "#${it?.name.orEmpty()}"
                    }
                    hashtagsContainer.addView(hashtagView)
                }
            }
        } else {
            view!!.top_creator_label?.gone()
            view!!.user_hashtags?.gone()
        }
    }

    /**
     * Rebuilds the property rows after clearing the container. Each row is an icon decoded from
     * property.image plus HTML-parsed text, and the row is optionally clickable.
     */
    override fun setUserProperties(userModel: UserModel?) {
        if (!userModel?.userProperties.isNullOrEmpty()) {
            view!!.user_properties?.visible()
            view!!.user_properties?.removeAllViews()
            userModel?.userProperties.orEmpty().forEach { property ->
                view!!.user_properties?.let { propertiesContainer ->
                    val propertyView = LinearLayout(context)
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    propertyView.orientation = LinearLayout.HORIZONTAL
                    propertyView.layoutParams = params

                    val image = ImageView(propertyView.context)
                    val imageSize = image.resources.dp2px(14f)
                    image.layoutParams = LinearLayout.LayoutParams(imageSize, imageSize).also {
                        it.gravity = Gravity.CENTER
                    }
                    image.scaleType = ImageView.ScaleType.FIT_CENTER
                    image.setImageColorResId(R.color.textMain)
                    // property.image holds a Base64 string that is decoded to bytes and then to a
                    // bitmap for the icon.
                    val decodedImage = Base64.decode(property.image, Base64.DEFAULT)
                    image.setImageBitmap(BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.size))
                    propertyView.addView(image)

                    val propertyText = TextView(propertyView.context).also { text ->
                        text.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                            it.gravity = Gravity.CENTER
                        }
                        text.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue)
                        text.textSize = 14f
                        text.setTextColor(text.resources.getColor(R.color.textMain))
                        text.text = property.text?.let {
                            val parsed = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)

                            // Only properties whose open type is "website" get underlined text.
                            if (property.open?.type == "website") parsed.underlineText()
                            else parsed
                        }
                    }
                    // An 8dp gap separates icon from text, and each row gets an 8dp bottom margin.
                    propertyText.setMarginsDp(8f, 0f, 0f, 0f)
                    propertyView.addView(propertyText)

                    propertyView.setMarginsDp(0f, 0f, 0f, 8f)

                    // Rows are clickable only when open is present. "website" opens the browser
                    // with the value as both arguments, "place" pushes a UniversalFeedFragment,
                    // "user" opens that user by parsing the value as a Long, and any other type
                    // does nothing.
                    property?.open?.let { open ->
                        propertyView.setOnClickListener {
                            when (open.type) {
                                "website" -> {
                                    parentActivity?.let { activity ->
                                        open.value?.let { link ->
                                            NavigationManager.getInstance(activity).navigateToBrowser(link, link)
                                        }
                                    }
                                }
                                "place" -> {
                                    parentActivity?.pushFragment(UniversalFeedFragment.newInstance(open.value))
                                }
                                "user" -> {
                                    parentActivity?.let { activity ->
                                        NavigationManager.getInstance(activity).navigateToUser(open.value?.toLong())
                                    }
                                }
                            }
                        }
                    }

                    propertiesContainer.addView(propertyView)
                }
            }

        } else {
            view!!.user_properties?.gone()
        }
    }

    override fun updateUserProfileFollowState(userModel: UserModel?) {
        // isFollowing == 1 selects the outlined "following" style with the drop-down arrow. Any
        // other value, including null, selects the filled "follow" style.
        if (userModel?.isFollowing == 1) {
            view!!.follow_text?.text = K.string.following()
            view!!.follow_text?.setTextColor(resources.getColor(R.color.textMain))
            view!!.follow_button?.setBackgroundResource(R.drawable.round_corners_36_controls_background)
            view!!.follow_icon?.setImageResource(R.drawable.ic_done)
            view!!.follow_icon?.setImageColorResId(R.color.textMain)
            view!!.follow_drop_down?.visible()
        } else {
            view!!.follow_text?.text = K.string.follow()
            view!!.follow_text?.setTextColor(resources.getColor(R.color.whiteToBlack))
            view!!.follow_button?.setBackgroundResource(R.drawable.round_corners_36_primary_button)
            view!!.follow_icon?.setImageResource(R.drawable.ic_follow_user)
            view!!.follow_icon?.setImageColorResId(R.color.whiteToBlack)
            view!!.follow_drop_down?.gone()
        }

        // The listener is reinstalled on every call and captures the userModel passed in, not
        // presenter.userModel.
        view!!.follow_button?.setOnClickListener {
            if (!SharedPreferenceManager.isOnline()) {
                parentActivity?.let { DialogsManager.showUnauthorizedPopup(it) }

                return@setOnClickListener
            }
            // An already-followed user is not unfollowed directly; a sheet offers hide posts or
            // unfollow instead.
            if (userModel?.isFollowing == 1) {
                showUserOptions(
                        userModel, arrayListOf(
                        K.string.hideUsersPost(),
                        K.string.unfollow()))
            } else {
                // The style is re-read from userModel.isFollowing right after the request, so the
                // button reflects whatever that field holds at this point.
                presenter?.followUser(userModel?.id)
                updateUserProfileFollowState(userModel)

                // The analytics name is the username, or firstName when the username is null.
                NewAnalyticsManager.sendFollowedUser(
                        NewAnalyticsManager.FollowedFrom.USER_PROFILE,
                        userModel?.id,
                        userModel?.username ?: userModel?.firstName,
                        userModel?.isRSS == 1,
                        userModel?.isPopular == 1,
                        userModel?.isVerified == 1)
            }
        }
    }


    /**
     * Must run after the presenter exists, because the adapter and paginator immediately take this
     * fragment as their listener.
     */
    private fun initFeedList() {
        val layoutManager = LinearLayoutManager(context)

        getFeedListView()?.layoutManager = layoutManager
        feedAdapter = context?.let {
            FeedAdapter(
                    it,
                    this,
                    this)
        }

        paginator = FeedlPaginationScrollListener(layoutManager, this)

        getFeedListView()?.addOnScrollListener(paginator!!)
        // The adapter goes into the base class's adapter field, and the pagination and refresh
        // methods below act on that field.
        adapter = feedAdapter
        getFeedListView()?.adapter = adapter

        // The Posts tab is added already selected, before the tab listener is registered, so this
        // initial selection does not trigger onTabSelected or a second feed load.
        view!!.tabs?.let {
            it.addTab(view!!.tabs.newTab().also { tab ->
                tab.text = K.string.posts().let { title -> if (K.string.kLanguageParameter() != "ka") title.capitalize() else title }
                tab.select()
            })
        }

        view!!.tabs?.let {
            it.addTab(view!!.tabs.newTab().also { tab ->
                tab.text = K.string.saved().let { title -> if (K.string.kLanguageParameter() != "ka") title.capitalize() else title }
            })
        }

        view!!.tabs?.addOnTabSelectedListener(this)

        // The tabs are set up but hidden, so the feed shows in its default posts mode.
        view!!.tabs?.gone()
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Position 1 switches to SAVED and any other position switches to POSTS. The reload runs
        // 150 ms later on the thread's looper.
        presenter?.userFeedMode = if (tab?.position == 1) UserFeedMode.SAVED else UserFeedMode.POSTS
        Handler().postDelayed({
            refreshFeed()
        }, 150)
    }

    /**
     * Tapping the current tab again scrolls to the top.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        scrollUp()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    /**
     * Called by the paginator: requests the given page and adds a loading footer, which
     * stopLoadingMoreItems removes.
     */
    override fun startLoadingMoreItems(nextPageIndex: Int) {
        presenter?.getFeed(nextPageIndex)
        adapter?.addFooter()
    }

    override fun stopLoadingMoreItems() {
        adapter?.removeFooter()
    }

    /**
     * Passes the presenter's hasMore flag and page index on to the scroll paginator.
     */
    override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
        paginator?.setPageToken(hasMore, pageIndex)
    }

    private fun navigateBack() {
        parentActivity?.onBackPressed()
    }

    /**
     * Clears the list and resets the paginator to (false, 0) before requesting page 0, so
     * reloading always starts from an empty list.
     */
    override fun refreshFeed() {
        adapter?.clear()
        setPaginationParams(false, 0)
        startLoadingMoreItems(0)
    }

    override fun showUserProfileIsNotExist(errorMessage: String) {
        // The alert offers only a cancel button, and its final callback leaves the screen.
        DialogsManager.showAlert(parentActivity, errorMessage, null, null, K.string.cancel(), null) { navigateBack() }
    }

    override fun navigateToSettings() {
        parentActivity?.let { NavigationManager.getInstance(it).navigateToSettings() }
    }

    override fun showBottomSnackBarWithAction(text: CharSequence, subtitle: CharSequence?, actionText: CharSequence?, iconResID: Int, durationMs: Int, action: (() -> Unit)?) {
        // The snackbar is anchored to the refresher's first child.
        parentActivity?.let { it.showSnackBarWithAction(view!!.refresher?.getChildAt(0), text, subtitle, actionText, iconResID, durationMs = durationMs, action = action) }
    }

    override fun navigateToChat(chatId: Long?) {
        // A null or 0 chat id is ignored.
        if (chatId != null && chatId != 0L) {
            parentActivity?.let {
                NavigationManager.getInstance(it)?.navigateToChat(chatId, ChatFragment.FROM_PROFILE)
            }
        }
    }

    override fun showUserOptions(userModel: UserModel?, options: List<String?>) {
        // Null labels are dropped. A click is matched by comparing its label against the same
        // label getters used to build the list, so the first branch with equal text wins.
        parentActivity?.let { activity ->
            DialogsManager.showOptionsBottomSheet(
                    activity,
                    items = options.filterNotNull().toTypedArray(),
                    onOptionClicked = object : OptionClickListener {
                        override fun onOptionBottomSheetClicked(option: String) {
                            if (option == K.string.shareProfile()) {
                                parentActivity?.let {
                                    // Sharing uses presenter.userModel's shareUrl rather than the
                                    // model passed in, and does nothing without a URL.
                                    presenter?.userModel?.shareUrl?.let { url ->
                                        NavigationManager.getInstance(it).navigateToSharingPopup(url, ShareType.USER, "User Feed / Profile")
                                    }
                                }
                            } else if (option == K.string.unfollow()) {
                                // Unfollows, then restyles the button from the same captured
                                // model.
                                presenter?.unfollowUser(userModel?.id)
                                updateUserProfileFollowState(userModel)
                            } else if (option == K.string.hideUsersPost()) {
                                presenter?.hideUserPosts()
                            } else if (option == K.string.report()) {
                                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Report", "User Feed / Profile")
                                // Reports the user and immediately shows a confirmation alert
                                // naming them.
                                presenter?.reportUser(userModel)
                                parentActivity?.let {
                                    DialogsManager.showAlert(it, K.string.done(), K.string.userWasReported(userModel?.fullName), null, K.string.ok(), null, null)
                                }
                            } else if (option == K.string.cancel()) {
                                // Only analytics is sent for cancel; the sheet itself handles
                                // closing.
                                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Canceled", "User Feed / Profile")
                            } else if (option == K.string.blockUser()) {
                                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Block", "User Feed / Profile")
                                presenter?.blockUser(userModel?.id)
                            } else if (option == K.string.unblockUser()) {
                                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Unblock", "User Feed / Profile")
                                presenter?.unblockUser(userModel?.id)
                            }
                        }
                    })
        }
    }

    /**
     * Delivered on the main thread. Only edits to the displayed user are applied: six profile
     * fields are copied into presenter.userModel, which is then passed to handleUser.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUserProfileChanged(event: ChangeUserProfileEvent) {
        super.onUserProfileChanged(event)

        if (event.userModel?.id == presenter?.userModel?.id) {
            presenter?.userModel?.also {
                it.firstName = event.userModel?.firstName
                it.lastName = event.userModel?.lastName
                it.username = event.userModel?.username
                it.about = event.userModel?.about
                it.photo = event.userModel?.photo
                it.cover = event.userModel?.cover
            }

            presenter?.handleUser(presenter?.userModel)
        }
    }

    /**
     * No thread mode is given, so EventBus delivers this on the posting thread. It updates
     * isFollowing as 1 or 0 and restyles the follow button.
     */
    @Subscribe
    override fun onFollowUserEvent(event: FollowUserEvent) {
        super.onFollowUserEvent(event)

        if (event.userID == presenter?.userModel?.id) {
            presenter?.userModel?.also {
                it.isFollowing = if (event.isFollowing) 1 else 0
            }

            updateUserProfileFollowState(presenter?.userModel)
        }
    }

    /**
     * Only the stored isBlocked flag changes; no view is updated here.
     */
    @Subscribe
    override fun onBlockUserEvent(event: BlockUserEvent) {
        super.onBlockUserEvent(event)

        if (event.userID == presenter?.userModel?.id) {
            presenter?.userModel?.also {
                it.isBlocked = if (event.isBlocked) 1 else 0
            }
        }
    }

    companion object {
        /**
         * Argument keys written by newInstance and read in onViewCreated.
         */
        const val USER_ID_EXTRA = "user_id"
        const val USER_NAME_EXTRA = "username"
        const val BACK_BUTTON = "back_button"

        /**
         * A null userId or username is left out of the bundle, which onViewCreated then reads as 0
         * or null. The back button is shown unless showBackButton is false.
         */
        fun newInstance(userId: Long?, username: String? = null, showBackButton: Boolean = true): UserFeedFragment {
            return UserFeedFragment().also {
                it.arguments = Bundle().also { bundle ->
                    if (userId != null) {
                        bundle.putLong(USER_ID_EXTRA, userId)
                    }
                    if (username != null) {
                        bundle.putString(USER_NAME_EXTRA, username)
                    }
                    bundle.putBoolean(BACK_BUTTON, showBackButton)
                }
            }
        }
    }
}
