/*
 * Opens the app's screens and external apps from whichever BaseActivity was last passed to
 * getInstance. Each navigate method builds an Intent with string-keyed extras, or a popup
 * fragment, and starts it through that activity, often with a request code and a slide or fade
 * transition. The one shared instance holds the activity only weakly, so callers fetch it through
 * getInstance right before navigating. Many actions first check SharedPreferenceManager.isOnline()
 * and show DialogsManager's unauthorized popup instead when it returns false. Sharing goes to the
 * Facebook, Messenger or Twitter SDKs, the clipboard, or a system chooser, and records the share
 * for posts that have an id.
 */
package com.veltaza.feedc.application

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.disableRepeatClicks
import com.veltaza.feedc.extensions.startActivityClearTop
import com.veltaza.feedc.extensions.startActivityForResultWithAnimResID
import com.veltaza.feedc.extensions.startActivityWithAnimResID
import com.veltaza.feedc.extensions.startActivityWithoutBackStack
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.PlaceStory
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.models.enums.ReportScreenType
import com.veltaza.feedc.models.enums.ShareSocialItem
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ShareRepository
import com.veltaza.feedc.screens.browser.BrowserActivity
import com.veltaza.feedc.screens.chat.chat.ChatActivity
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.veltaza.feedc.screens.chat.createchat.CreateChatPopup
import com.veltaza.feedc.screens.chat.info.ChatInfoActivity
import com.veltaza.feedc.screens.chat.name.ChatNamePopup
import com.veltaza.feedc.screens.feed.new_api.details.PostDetailsActivity
import com.veltaza.feedc.screens.feed.new_api.drafts.DraftListActivity
import com.veltaza.feedc.screens.feed.new_api.user.UserFeedActivity
import com.veltaza.feedc.screens.feed.new_api.user.rss.RssReportActivity
import com.veltaza.feedc.screens.feed.new_api.videos.VideoGalleryActivity
import com.veltaza.feedc.screens.feed.new_api.videos.VideoGalleryMode
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.livestream.StreamActivity
import com.veltaza.feedc.screens.livestream.StreamMode
import com.veltaza.feedc.screens.livestream.newrecord.RecordStreamActivity
import com.veltaza.feedc.screens.livestream.posting.PostingStreamActivity
import com.veltaza.feedc.screens.livestream.posting.PostingStreamPopup
import com.veltaza.feedc.screens.livestream.watch.WatchStreamActivity
import com.veltaza.feedc.screens.login.LoginActivity
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.screens.media.MediaViewerActivity
import com.veltaza.feedc.screens.media.VideoPlayerActivity
import com.veltaza.feedc.screens.new_event.CreateEventActivity
import com.veltaza.feedc.screens.posting.PostingActivity
import com.veltaza.feedc.screens.posting.hashtags.PostingTagsPopup
import com.veltaza.feedc.screens.reporting.ReportingActivity
import com.veltaza.feedc.screens.reset_password.ResetPasswordActivity
import com.veltaza.feedc.screens.reset_password.password.PasswordActivity
import com.veltaza.feedc.screens.search.livestreams.SearchStreamsActivity
import com.veltaza.feedc.screens.search.locations.SearchLocationActivity
import com.veltaza.feedc.screens.search.mentions.SearchMentionPopup
import com.veltaza.feedc.screens.settings.SettingsActivity
import com.veltaza.feedc.screens.settings.language.AppLanguageActivity
import com.veltaza.feedc.screens.share.SharePopup
import com.veltaza.feedc.screens.share.SharingReceiver
import com.veltaza.feedc.screens.signup.SignUpActivity
import com.veltaza.feedc.screens.signup.search.RegisterSearchLocationActivity
import com.veltaza.feedc.screens.splash.ConnectionErrorActivity
import com.veltaza.feedc.screens.splash.OnBoardingActivity
import com.veltaza.feedc.screens.stories.StoriesActivity
import com.veltaza.feedc.screens.welcome.WelcomeActivity
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.videotrimmer.trimer.VideoTrimActivity
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Stateless apart from the activity reference, so one instance serves every screen; getInstance is
 * the only place that binds it to an activity.
 */
class NavigationManager {

    /**
     * Called by getInstance on every lookup, so the manager always targets the most recent caller;
     * the activity also gets disableRepeatClicks applied.
     */
    private fun setActivity(activity: BaseActivity<*>) {
        activityReference = WeakReference(activity)
        activity.disableRepeatClicks()
    }

    fun navigateToOnboarding() {
        // Started without a back stack, so pressing back from onboarding does not return to the
        // calling screen.
        activity.startActivityWithoutBackStack(
                Intent(activity, OnBoardingActivity::class.java)
        )
    }

    fun navigateToLogin() {
        activity.startActivityWithAnimResID(
                Intent(activity, LoginActivity::class.java)
        )
    }

    /**
     * The result comes back to the calling activity under
     * RegisterSearchLocationActivity.REQUEST_CODE; the use_location flag defaults to true.
     */
    fun navigateToSignupLocationSearch(useMyCurrentLocation: Boolean = true) {
        val intent = Intent(activity, RegisterSearchLocationActivity::class.java)
            intent.putExtra("use_location", useMyCurrentLocation)
            activity.startActivityForResultWithAnimResID(
                    intent,
                    RegisterSearchLocationActivity.REQUEST_CODE
            )
    }

    fun navigateToSignUp(isFbRegister: Boolean = false) {
        val intent = Intent(activity, SignUpActivity::class.java)
        intent.putExtra("is_fb_registered", isFbRegister)
        activity.startActivityWithAnimResID(intent)
    }

    fun navigateToStartup() {
        activity.startActivityWithAnimResID(
                Intent(activity, WelcomeActivity::class.java)
        )
    }

    /**
     * Any extras in the bundle are added first, so the is_day_night_mode_restarted flag written
     * after them wins if the bundle carries the same key.
     */
    fun navigateToMainScreen(bundle: Bundle? = null, isDayNightModeRestarted: Boolean = false) {
        val intent = Intent(activity, MainActivity::class.java)
        bundle?.let {
            intent.putExtras(it)
        }
        intent.putExtra("is_day_night_mode_restarted", isDayNightModeRestarted)
        activity.startActivityWithoutBackStack(intent)
        // After a day/night restart the (0, 0) transition shows no animation; otherwise
        // MainActivity fades in while the old screen stays put.
        if (isDayNightModeRestarted) {
            activity.overridePendingTransition(0, 0)
        } else {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.stay)
        }
    }

    /**
     * The post may be null, in which case POST_EXTRA is stored as null and the browser gets only
     * the url and title.
     */
    fun navigateToBrowser(url: String, title : String, post : PostModel? = null) {
        val intent = Intent(activity, BrowserActivity::class.java)
        intent.putExtra(BrowserActivity.URL_EXTRA, url)
        intent.putExtra(BrowserActivity.TITLE_EXTRA, title)
        intent.putExtra(BrowserActivity.POST_EXTRA, post)
        activity.startActivityWithAnimResID(intent, R.anim.slide_up_in)
    }

    fun navigateToResetPassword() {
        activity.startActivityWithAnimResID(
                Intent(activity, ResetPasswordActivity::class.java)
        )
    }

    /**
     * Unlike navigateToNewPost, this opens PostingActivity in EDIT mode with only the post id and
     * expects no result.
     */
    fun navigateToEditPost(postID : String?) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, PostingActivity::class.java)
        intent.putExtra("edit_post_id", postID)
        intent.putExtra("posting_type", PostingType.EDIT)
        activity.startActivityWithAnimResID(intent, R.anim.slide_up_in)
    }

    fun navigateToNewPost(
        postingType: PostingType = PostingType.POST,
        post: PostModel? = null,
        imageUri: Uri? = null,
        videoUri: Uri? = null,
        isOldDraft: Boolean = false
    ) {
        // This gate and the ones like it in the methods below return before any Intent is built,
        // so nothing is started when isOnline() is false.
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, PostingActivity::class.java)
        // The posting type and both Uris are passed as they are; a null Uri is stored as a null
        // extra rather than left out.
        intent.putExtra("posting_type", postingType)
        intent.putExtra("image_uri", imageUri)
        intent.putExtra("image_uri", imageUri)
        intent.putExtra("video_uri", videoUri)
        intent.putExtra("is_old_draft", isOldDraft)
        // The post travels as a Gson JSON string under "post", not as a parcelable object like in
        // navigateToPostView, so PostingActivity must parse it back.
        if (post != null) {
            intent.putExtra("post", JsonUtils.GSON.toJson(post))
        }
        activity.startActivityForResultWithAnimResID(intent, PostingActivity.REQUEST_CODE, R.anim.slide_up_in)
        // Opening an old draft of a regular post is reported to analytics only after the posting
        // screen has been started.
        if (postingType == PostingType.POST && isOldDraft && post != null) {
            NewAnalyticsManager.sendOpenedDraft(post)
        }
    }

    fun navigateToStreamPosting(stream: StreamPreview?) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, PostingStreamActivity::class.java)
        intent.putExtra(PostingStreamPopup.STREAM_PREVIEW_EXTRA, stream)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.fade_in, R.anim.stay)
    }

    /**
     * Starts without a back stack; the caller's bundle extras are carried along next to the
     * message, which may be null.
     */
    fun navigateToConnectionError(errorMessage: String?, bundle: Bundle?) {
        val intent = Intent(activity, ConnectionErrorActivity::class.java)
        intent.putExtra(ConnectionErrorActivity.MESSAGE_EXTRA, errorMessage)
        bundle?.let {
            intent.putExtras(it)
        }
        activity.startActivityWithoutBackStack(intent)
    }

    fun navigateToSettings(dayNightRestart: Boolean = false) {
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.putExtra("is_day_night_mode_restarted", dayNightRestart)
        activity.startActivity(intent)
        // After a day/night restart only the exit animation is suppressed; otherwise settings
        // slides in from the side.
        if (dayNightRestart) {
            activity.overridePendingTransition(R.anim.stay, 0)
        } else {
            activity.overridePendingTransition(R.anim.slide_to_left_in, R.anim.stay)
        }
    }

    /**
     * The market: scheme opens the store app; if no activity can handle it, startActivity throws
     * ActivityNotFoundException and the same package is opened as a web store page instead.
     */
    fun navigateToGooglePlay() {
        val packageName = activity.packageName
        try {
            activity.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                    )
            )
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
            )
        }
    }

    /**
     * The language screen reports back under AppLanguageActivity.REQUEST_CODE; isOnboarding tells
     * it whether it was opened during onboarding.
     */
    fun navigateToChangeAppLanguage(isOnboarding: Boolean = false) {
        val intent = Intent(activity, AppLanguageActivity::class.java)
        intent.putExtra(AppLanguageActivity.ONBOARDING, isOnboarding)
        activity.startActivityForResultWithAnimResID(
                intent,
                AppLanguageActivity.REQUEST_CODE,
                R.anim.slide_up_in
        )
    }

    /**
     * The Uri is passed as a string, so a null videoUri gives a null extra; no transition
     * animation is applied here.
     */
    fun navigateToTrimVideo(videoUri: Uri?, compress: Boolean) {
        val intent = Intent(activity, VideoTrimActivity::class.java)
        intent.putExtra(VideoTrimActivity.VIDEO_URI_EXTRA, videoUri?.toString())
        intent.putExtra(VideoTrimActivity.COMPRESSION_MODE_EXTRA, compress)
        activity.startActivityForResult(intent, VideoTrimActivity.VIDEO_TRIM_REQUEST_CODE)
    }

    /**
     * Maps the manager's CameraMode onto CameraActivity's own mode constants, e.g. MODE_VIDEO
     * becomes CameraActivity.MODE_VIDEO.
     */
    fun navigateToCamera(mode: CameraMode) {
        val intent = Intent(activity, CameraActivity::class.java)
        val modeString = when (mode) {
            NavigationManager.CameraMode.MODE_IMAGE -> CameraActivity.MODE_PHOTO
            NavigationManager.CameraMode.MODE_VIDEO -> CameraActivity.MODE_VIDEO
            else -> CameraActivity.MODE_IMAGE_AND_VIDEO
        }
        intent.putExtra(CameraActivity.ARG_MODE, modeString)
        activity.startActivityForResult(intent, CameraActivity.REQUEST_CODE)
    }

    fun navigateToChangePassword(currentPassword: String?) {
        val intent = Intent(activity, PasswordActivity::class.java)
        intent.putExtra("current_password", currentPassword)
        activity.startActivityWithAnimResID(intent)
    }

    /**
     * Both the id and an optional already-loaded post are sent; with the default mode NONE and a
     * null post, only the id is available to the details screen.
     */
    fun navigateToPostView(postId: String?,
                           mode: PostViewOpenMode = PostViewOpenMode.NONE,
                           post: PostModel? = null) {
        val intent = Intent(activity, PostDetailsActivity::class.java)
        intent.putExtra("post_id", postId)
        intent.putExtra("mode", mode)
        intent.putExtra("post", post)
        activity.startActivityWithAnimResID(intent)
    }

    /**
     * Each key is added only when its value is non-null, so the feed screen can tell an absent id
     * or username from a present one; both may be missing.
     */
    fun navigateToUser(userId: Long?, username: String? = null) {
        val intent = Intent(activity, UserFeedActivity::class.java)
        if (userId != null) {
            intent.putExtra("user_id", userId)
        }
        if (username != null) {
            intent.putExtra("username", username)
        }
        activity.startActivityWithAnimResID(intent)
    }

    /**
     * The from value tags where the chat was opened from; openKeyboard defaults to false.
     */
    fun navigateToChat(chatId: Long, from: String?, openKeyboard: Boolean = false) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, ChatActivity::class.java)
        intent.putExtra(ChatFragment.CHAT_ID_EXTRA, chatId)
        intent.putExtra(ChatFragment.FROM_EXTRA, from)
        intent.putExtra(ChatFragment.OPEN_KEYBOARD_EXTRA, openKeyboard)
        activity.startActivityWithAnimResID(intent)
    }

    fun navigateToChatInfo(chatId: Long, isReturn: Boolean) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, ChatInfoActivity::class.java)
        intent.putExtra(ChatFragment.CHAT_ID_EXTRA, chatId)
        // A returning navigation uses startActivityClearTop, so an existing ChatInfoActivity on
        // the stack is reused instead of a new copy being stacked on top.
        if (isReturn) {
            activity.startActivityClearTop(intent)
        } else {
            activity.startActivityWithAnimResID(intent)
        }
    }

    /**
     * maxCount caps how many items the gallery lets the user pick; the mode defaults to both
     * images and videos.
     */
    fun navigateToGallery(
        maxCount: Int,
        mode: String = GalleryActivity.MODE_IMAGE_AND_VIDEO
    ) {
        val intent = Intent(activity, GalleryActivity::class.java)
        intent.putExtra(GalleryActivity.MAX_COUNT, maxCount)
        intent.putExtra(GalleryActivity.ARG_MODE, mode)
        activity.startActivityForResultWithAnimResID(
                intent,
                GalleryActivity.REQUEST_CODE,
                R.anim.slide_up_in
        )
    }

    /**
     * Shown as a popup in the current activity's fragment manager rather than as a new activity;
     * chatId may be null.
     */
    fun navigateToCreateChat(chatId: Long?) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val popup = CreateChatPopup.newInstance(chatId)
        popup.show(activity.supportFragmentManager)
    }

    /**
     * The popup receives the callback and calls it with the entered name; nothing is returned from
     * here.
     */
    fun navigateToChatNamePopup(returnChatNAmeAction: (String) -> Unit) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val popup = ChatNamePopup.newInstance(returnChatNAmeAction)
        popup.show(activity.supportFragmentManager)
    }

    /**
     * Same online gate as the other methods, written as if/else: the recording screen opens only
     * when isOnline() is true.
     */
    fun navigateToStartLiveStream() {
        if (SharedPreferenceManager.isOnline()) {
            activity.startActivityWithAnimResID(
                    Intent(activity, RecordStreamActivity::class.java),
                    R.anim.slide_up_in
            )
        } else {
            DialogsManager.showUnauthorizedPopup(activity)
        }
    }

    /**
     * Opens the stream screen in StreamMode.ALL and expects a result under
     * StreamActivity.REQUEST_CODE.
     */
    fun navigateToNewStories() {
        val intent = Intent(activity, StreamActivity::class.java)
        intent.putExtra("mode", StreamMode.ALL)
        activity.startActivityForResult(intent, StreamActivity.REQUEST_CODE)
    }

    fun navigateToLiveStream(streamList: List<Stream>, position: Int = 0) {
        val intent = Intent(activity, WatchStreamActivity::class.java)
        // The as? cast gives null when the list is not an ArrayList, in which case a null
        // stream_list extra is stored.
        intent.putParcelableArrayListExtra("stream_list", streamList as? ArrayList<Stream>)
        intent.putExtra("position", position)
        activity.startActivityWithAnimResID(intent)
    }

    /**
     * The search type is optional and is passed as a null extra when not given.
     */
    fun navigateToLocationsSearch(type : String? = null) {
        val intent = Intent(activity, SearchLocationActivity::class.java)
        intent.putExtra("search_type", type)
        activity.startActivityForResultWithAnimResID(
                intent,
                SearchLocationActivity.REQUEST_CODE
        )
    }

    /**
     * Wraps the link in a single MediaViewerModel at position 0 with no source view, so the viewer
     * opens with the plain slide-up transition.
     */
    fun navigateToMediaYoutubeLink(link: String) {
        val model = MediaViewerModel()
        model.url = link
        navigateToMediaViewer(arrayListOf(model), 0, null)
    }

    /**
     * Builds a geo: URI. For example, latitude 1.5, longitude 2.5, zoom 10.0 and label Cafe give
     * geo:1.5,2.5?z=10.0&q=1.5,2.5(Cafe). Without a zoom the result is
     * geo:1.5,2.5?q=1.5,2.5(Cafe). A null coordinate is written into the string as the text null.
     */
    fun navigateToMapApplication(
        latitude: Double?,
        longitude: Double?,
        zoom: Double?,
        label: String?
    ) {
        var uriString: String? = "geo:$latitude,$longitude"
        if (zoom != null) {
            uriString?.let {
                uriString = "$it?z=$zoom"
            }
        }
        // A label becomes a q= parameter, joined with & if a zoom already opened the query with ?,
        // and with ? otherwise.
        if (label != null) {
            uriString?.let {
                var uriWithSeparator: String? = null
                uriWithSeparator = when {
                    it.contains("?") -> {
                        uriString?.let { u ->
                            "$u&"
                        }
                    }
                    else -> {
                        uriString?.let { u ->
                            "$u?"
                        }
                    }
                }
                // The label is repeated with the coordinates in the query so the map app shows it
                // as the pin's name.
                uriString = uriWithSeparator?.let { prefix ->
                    "${prefix}q=$latitude,$longitude(" + label + ")"
                }
            }
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        // No handler check is made before starting the implicit map Intent.
        activity.startActivity(intent)
    }

    fun navigateToLocationSettings() {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * Opens the system details page for this app's own package, identified by a package: URI.
     */
    fun navigateToAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }

    /**
     * Shortcut for a plain new post with every other argument left at its default.
     */
    fun navigateToPostingFlow() {
        navigateToNewPost(PostingType.POST)
    }

    /**
     * isReturnResult tells the event screen whether the caller expects the created event back
     * under CreateEventActivity.REQUEST_CODE.
     */
    fun navigateToEventCreation(isReturnResult : Boolean = false) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, CreateEventActivity::class.java)
        intent.putExtra("is_return_result", isReturnResult)
        activity.startActivityForResultWithAnimResID(
                intent,
                CreateEventActivity.REQUEST_CODE,
                R.anim.slide_up_in
        )
    }

    /**
     * Reuses CreateEventActivity for editing by passing the existing event; unlike creation, no
     * result is expected.
     */
    fun navigateToEditEvent(event: Event?) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, CreateEventActivity::class.java)
        intent.putExtra("event", event)
        activity.startActivityWithAnimResID(intent, R.anim.slide_up_in)
    }

    /**
     * Unlike most popups here, mention search is not gated by isOnline().
     */
    fun navigateToSearchMentions(onMentionClickAction: (Mention?) -> Unit) {
        val popup = SearchMentionPopup.newInstance(onMentionClickAction)
        popup.show(activity.supportFragmentManager)
    }

    /**
     * The report screen gets the kind of item, its id and the text to show once the report is
     * sent; both strings may be null.
     */
    fun navigateToReportReason(
            screenType: ReportScreenType,
            alertTextAfterReport: String? = null,
            valueID: String? = null
    ) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val intent = Intent(activity, ReportingActivity::class.java)
        intent.putExtra("screen_type", screenType)
        intent.putExtra("value_id", valueID)
        intent.putExtra("alert_text", alertTextAfterReport)
        activity.startActivityForResultWithAnimResID(
                intent,
                ReportingActivity.REQUEST_CODE
        )
    }

    /**
     * Nothing is shown when shareUrl is null; the post and stream are optional context handed to
     * the popup.
     */
    fun navigateToSharingPopup(shareUrl: String?, shareType: ShareType, screenName: String?, post: PostModel? = null, stream: Stream? = null) {
        shareUrl?.let {
            val popup = SharePopup.newInstance(it, shareType, screenName, post, stream)
            popup.show(activity.supportFragmentManager)
        }
    }

    /**
     * Facebook and Messenger are used only when their SDK dialog can show link content; otherwise
     * the method returns without sharing at all. Twitter and link copy always run. Each of these
     * four records the share through ShareRepository and analytics only when the post has an id. A
     * null item, or any other enum value, falls through to the system share sheet.
     */
    fun share(shareSocialItem: ShareSocialItem?, shareUrl: String, post : PostModel? = null) {
        shareSocialItem?.let { item ->
            when(item) {
                ShareSocialItem.FACEBOOK -> {
                    if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                        val content = ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(shareUrl))
                                .build()
                        ShareDialog(activity).show(content)
                        // The share is recorded as soon as the dialog is shown, without waiting to
                        // learn whether the user actually posted.
                        post?.id?.let { id ->
                            ShareRepository.sharePost(id, post.partitionKey, shareSocialItem.shareValue)
                            NewAnalyticsManager.sendPostInteractionEvent(NewAnalyticsManager.PostInteractionType.SHARE, post, shareType = shareSocialItem.analyticsType)
                        }
                    }
                    return
                }
                ShareSocialItem.FB_MESSENGER -> {
                    if (MessageDialog.canShow(ShareLinkContent::class.java)) {
                        val content = ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(shareUrl))
                                .build()
                        MessageDialog.show(activity, content)
                        post?.id?.let { id ->
                            ShareRepository.sharePost(id, post.partitionKey, shareSocialItem.shareValue)
                            NewAnalyticsManager.sendPostInteractionEvent(NewAnalyticsManager.PostInteractionType.SHARE, post, shareType = shareSocialItem.analyticsType)
                        }
                    }
                    return
                }
                ShareSocialItem.TWITTER -> {
                    // URL(shareUrl) throws MalformedURLException for a string that is not a valid
                    // URL.
                    TweetComposer.Builder(activity).url(URL(shareUrl)).show()
                    post?.id?.let { id ->
                        ShareRepository.sharePost(id, post.partitionKey, shareSocialItem.shareValue)
                        NewAnalyticsManager.sendPostInteractionEvent(NewAnalyticsManager.PostInteractionType.SHARE, post, shareType = shareSocialItem.analyticsType)
                    }
                    return
                }
                ShareSocialItem.LINK -> {
                    SystemUtils.copyLink(activity, shareUrl)
                    post?.id?.let { id ->
                        ShareRepository.sharePost(id, post.partitionKey, shareSocialItem.shareValue)
                        NewAnalyticsManager.sendPostInteractionEvent(NewAnalyticsManager.PostInteractionType.SHARE, post, shareType = shareSocialItem.analyticsType)
                    }
                    return
                }
                else -> {}
            }
        }

        // else native share
        shareNative(shareSocialItem, shareUrl, post)
    }

    /**
     * Builds an ACTION_SEND text intent, limited to the item's app package when the item has a
     * bundleId, and wraps it in a system chooser.
     */
    private fun shareNative(shareSocialItem: ShareSocialItem?, shareUrl: String, post: PostModel?) {
        val shareIntent = Intent(activity, SharingReceiver::class.java)
        // FLAG_UPDATE_CURRENT reuses any existing broadcast PendingIntent with the same request
        // code, so SharingReceiver is notified through a single sender.
        val pendingIntent = PendingIntent.getBroadcast(activity, SharingReceiver.SHARING_RECEIVER_CODE, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val intent = Intent(Intent.ACTION_SEND)
        shareSocialItem?.bundleId?.let {
            intent.setPackage(it)
        }
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl)
        // From API 22 the chooser reports the chosen target to SharingReceiver; the post is parked
        // in SharingReceiver's static sharePost field first, so the receiver can record the share
        // later.
        val chooser = if (Build.VERSION.SDK_INT >= 22) {
            SharingReceiver.sharePost = post
            Intent.createChooser(intent, null, pendingIntent.intentSender)
        } else {
            Intent.createChooser(intent, null)
        }
        // Before API 22 the chooser has no callback sender, so the share is recorded right away
        if (shareSocialItem?.analyticsType != null && Build.VERSION.SDK_INT < 22 && post != null) {
            post.id?.let { id ->
                ShareRepository.sharePost(id, post.partitionKey, shareSocialItem.shareValue)
            }
        }
        activity.startActivity(chooser)
    }

    /**
     * The list must really be an ArrayList: the as cast throws ClassCastException for any other
     * List implementation.
     */
    fun navigateToStories(placesStoryList: List<PlaceStory>, startPosition: Int) {
        val intent = Intent(activity, StoriesActivity::class.java)
        intent.putParcelableArrayListExtra("stories_list", placesStoryList as ArrayList<PlaceStory>)
        intent.putExtra("start_position", startPosition)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.stay)
    }

    /**
     * When the source view is laid out with a positive size, its screen position and size are
     * passed so the player can animate out of that view, and the default transition is suppressed.
     * For example, a 320x180 view at screen (40, 300) sends x=40, y=300, width=320, height=180. A
     * null or unmeasured view falls back to the slide-up animation.
     */
    fun navigateToVideoPlayer(url: String?, isStreamFormat: Boolean, positionMs: Int, itemView: View?) {
        val intent = Intent(activity, VideoPlayerActivity::class.java)
        intent.putExtra("video_url", url)
        intent.putExtra("is_stream", isStreamFormat)
        intent.putExtra("position", positionMs)
        if (itemView == null || itemView.height <= 0 || itemView.width <= 0) {
            activity.startActivityForResultWithAnimResID(intent, VideoPlayerActivity.REQUEST_CODE, R.anim.slide_up_in)
        } else {
            val location = IntArray(2)
            itemView.getLocationOnScreen(location)
            intent.putExtra("x", location[0])
            intent.putExtra("y", location[1])
            intent.putExtra("width", itemView.width)
            intent.putExtra("height", itemView.height)
            activity.startActivityForResult(intent, VideoPlayerActivity.REQUEST_CODE)
            activity.overridePendingTransition(R.anim.stay, R.anim.stay)
        }
    }

    /**
     * Same view-based launch rule as navigateToVideoPlayer, but no result is expected; the list is
     * copied into an ArrayList so it can be stored as an extra.
     */
    fun navigateToMediaViewer(mediaList: List<MediaViewerModel>, position: Int, itemView: View?) {
        val intent = Intent(activity, MediaViewerActivity::class.java)
        intent.putExtra("attachment_list", ArrayList(mediaList))
        intent.putExtra("position", position)
        if (itemView == null || itemView.height <= 0 || itemView.width <= 0) {
            activity.startActivityWithAnimResID(intent, R.anim.slide_up_in)
        } else {
            val location = IntArray(2)
            itemView.getLocationOnScreen(location)
            intent.putExtra("x", location[0])
            intent.putExtra("y", location[1])
            intent.putExtra("width", itemView.width)
            intent.putExtra("height", itemView.height)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.stay, R.anim.stay)
        }
    }

    /**
     * The hashtags already chosen are passed in, and the popup returns the final list through
     * returnHashtagListFunc.
     */
    fun navigateToPostingTags(
        title: String,
        theme: Theme = Theme.LIGHT,
        selectedHashtags: ArrayList<String> = arrayListOf(),
        returnHashtagListFunc: (List<HashtagMention>) -> Unit
    ) {
        if (!SharedPreferenceManager.isOnline()) {
            DialogsManager.showUnauthorizedPopup(activity)
            return
        }
        val popup =
            PostingTagsPopup.newInstance(title, theme, selectedHashtags, returnHashtagListFunc)
        popup.show(activity.supportFragmentManager)
    }

    fun navigateToVideoGallery(post: PostModel?, media: PostLink? = null, mode : VideoGalleryMode = VideoGalleryMode.VIDEOS) {
        // The Gson round trip yields a separate PostModel, so the links and text changes below
        // never touch the caller's post; a null post serializes to null and comes back as null.
        val model = JsonUtils.GSON.fromJson(JsonUtils.GSON.toJson(post), PostModel::class.java)
        // Only posts without formatted text are adjusted: the given media becomes the only link,
        // and the text is rebuilt from the raw post.
        if (TextUtils.isEmpty(model?.postFormatText)) {
            media?.let {
                model?.links = arrayListOf(it)
            }
            model?.let {
                it.textFormatted = HTMLUtils.getRawPostText(it)
            }
        }
        val intent = Intent(activity, VideoGalleryActivity::class.java)
        // The post extra is added only when a post was given; the mode is always sent, defaulting
        // to VIDEOS.
        if (post != null) {
            intent.putExtra("post", model)
        }
        intent.putExtra("mode", mode)
        activity.startActivityWithAnimResID(intent)
    }

    fun navigateToStreamSearch() {
        val intent = Intent(activity, SearchStreamsActivity::class.java)
        activity.startActivityWithAnimResID(intent)
    }

    /**
     * Any Throwable from parsing or starting the mail Intent is caught and dropped, so on failure
     * nothing happens and no message is shown.
     */
    fun navigateToFeedcEmail() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("mailto:?to=support@company.example")
            activity.startActivity(intent)
        } catch (e: Throwable) {}
    }

    /**
     * The user may be null, in which case the report screen receives a null user extra.
     */
    fun navigateToReportRssAccount(userModel: UserModel?) {
        val intent = Intent(activity, RssReportActivity::class.java)
        intent.putExtra("user", userModel)
        activity.startActivityWithAnimResID(intent)
    }

    /**
     * Despite the name, the draft list opens as an activity, with its result returned under
     * DraftListActivity.REQUEST_CODE.
     */
    fun navigateToDraftListPopup() {
        activity.startActivityForResultWithAnimResID(
            Intent(activity, DraftListActivity::class.java),
            DraftListActivity.REQUEST_CODE,
            R.anim.slide_up_in
        )
    }

    // Held weakly, so the shared instance doesn't keep a destroyed activity alive; each call
    // sets it through getInstance first.
    private var activityReference = WeakReference<BaseActivity<*>>(null)
    /**
     * The !! throws NullPointerException if the referenced activity has been collected or was
     * never set, so every method needs a live activity bound through getInstance.
     */
    private val activity: BaseActivity<*>
        get() = activityReference.get()!!

    companion object {
        private var instance: NavigationManager? = null

        /**
         * Creates the instance lazily on the first call, then rebinds it to the given activity on
         * every call, so two screens share one manager that always targets the latest caller.
         */
        fun getInstance(activity: BaseActivity<*>): NavigationManager {
            if (instance == null) {
                instance = NavigationManager()
            }
            instance?.setActivity(activity)
            return instance!!
        }
    }

    /**
     * Choices the caller passes to navigateToCamera; only there are they mapped to
     * CameraActivity's mode strings.
     */
    enum class CameraMode {
        MODE_IMAGE, MODE_VIDEO, MODE_IMAGE_AND_VIDEO
    }
}
