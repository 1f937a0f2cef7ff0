/*
 * Records app usage events and sends them to Firebase Analytics, the Facebook app events logger
 * and Mixpanel, and also fires impression GET requests. The helper senders build a HashMap of
 * properties and pass it through sendGeneralEvent, which adds "Screen Name", to trackEvent, which
 * adds the stored user id and sends the event only when SharedPreferenceManager.isRelease is true.
 * The Mixpanel profile methods (user, city, push token) use the same release check and write to
 * the Mixpanel people profile. The nested objects hold the string constants that callers pass as
 * event names and property values.
 */
package com.veltaza.feedc.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.appevents.AppEventsLogger
import com.veltaza.feedc.application.K
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.MediaType
import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Every SDK lookup goes through this context; getInstance supplies the application context so the
 * shared instance does not hold an Activity.
 */
class AnalyticsManager (private val context: Context) {

    companion object {
        /**
         * The instance is built on the first getInstance call, and nothing in this class resets it
         * afterwards.
         */
        private var instance: AnalyticsManager? = null

        /**
         * Later calls reuse the first instance and ignore their context argument.
         */
        fun getInstance(context: Context): AnalyticsManager {
            if (instance == null) {
                instance = AnalyticsManager(context.applicationContext)
            }
            // The field was assigned just above when it was null, so the throw only satisfies the
            // nullable type.
            return instance ?: throw NullPointerException()
        }

        const val MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN"
    }

    /**
     * Sends an asynchronous GET to url through NetworkManager's shared client; when that client is
     * null, nothing is sent. No result is passed back to the caller.
     */
    fun sendImpressionRequest(url: String) {
        NetworkManager.httpClient?.newCall(Request.Builder().url(url).build())?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // The response is closed without reading the body, which releases the connection
                // back to OkHttp.
                response.close()
            }
        })
    }

    /**
     * Each null optional argument leaves its key out. For example,
     * sendFeedEvent(FeedEvent.REFRESH, ScreenName.INFINITY_FEED) sends only "Screen Name", and
     * trackEvent may then add "user_id".
     */
    fun sendFeedEvent(feedEvent: String, screenName: String, feedType: String? = null, feedEventType: String? = null, timeSpentSeconds: Float? = null, feedName: String? = null) {
        val body = HashMap<String, Any?>()
            feedType?.let { body["Feed Type"] = it }
            feedEventType?.let { body["Type"] = it }
        // The time is stored as text, so 1.5f becomes "1.5" in every SDK.
        timeSpentSeconds?.let { body["Time to Load"] = "$it" }
        // "custom4" is reported as "for_you" and "custom2" as "trending"; any other feed name is
        // sent unchanged.
        feedName?.let {
            when (it) {
                "custom4" -> { body["Feed Name"] = "for_you" }
                "custom2" -> { body["Feed Name"] = "trending" }
                else -> body["Feed Name"] = it
            }
        }
        body["Screen Name"] = screenName
        trackEvent(feedEvent, body)
    }

    /**
     * Writes category into data as "Screen Name" and tracks the event. The caller's map is changed
     * in place, and any "Screen Name" it already held is overwritten.
     */
    fun sendGeneralEvent(name: String, category: String, data: HashMap<String, Any?>? = null) {
        val bodyMap = data ?: HashMap()
        bodyMap["Screen Name"] = category
        trackEvent(name, bodyMap)
    }

    /**
     * For example, sendDotsEvent(DotsActionType.DELETE, ScreenName.POST_VIEW) tracks "Dots Button
     * Clicked" with {"Action Type": "Delete", "Screen Name": "Post View"}.
     */
    fun sendDotsEvent(dotsActionType: String, screenName: String) {
        sendGeneralEvent(GeneralEvent.DOTS_BUTTON, screenName, HashMap<String, Any?>().also {
            it["Action Type"] = dotsActionType
        })
    }

    /**
     * Tab bar events carry no screen name; the only property trackEvent can add is user_id.
     */
    fun sendTabBarEvent(tabBarEvent: String) {
        trackEvent(tabBarEvent)
    }

    /**
     * The share target, one of the ShareEvent values, goes under "Where".
     */
    fun sendShareEvent(shareEvent: String, screenName: String) {
        sendGeneralEvent(GeneralEvent.SHARED, screenName, HashMap<String, Any?>().also {
            it["Where"] = shareEvent
        })
    }

    /**
     * The LikePostType value goes under "Type" in a "Like or dislike" event.
     */
    fun sendLikeEvent(likePostType: String, screenName: String) {
        sendGeneralEvent(GeneralEvent.LIKE_DISLIKE, screenName, HashMap<String, Any?>().also {
            it["Type"] = likePostType
        })
    }

    fun sendSearchEvent(screenName: String, searchedText: String?) {
        // A null or empty search text produces no event at all.
        if (!searchedText.isNullOrEmpty()) {
            sendGeneralEvent(GeneralEvent.SEARCHED, screenName, HashMap<String, Any?>().also {
                it["text"] = searchedText
            })
        }
    }

    /**
     * Classifies a post by its links list: no links gives Text, more than one gives Multiple, and
     * exactly one gives the type of that link. A null post sends nothing.
     */
    fun sendPostUploaded(post: PostModel?) {
        if (post != null) {
            val body = HashMap<String, Any?>()
            // When links is null, the size is null and matches neither 1 nor 0, so the else branch
            // reports Multiple.
            when (post.links?.size) {
                1 -> {
                    // If the single link's linkType matches none of photo, video or link, "Type"
                    // stays unset and the event is still sent with only the screen name.
                    when (post.links?.getOrNull(index = 0)?.linkType) {
                        MediaType.PHOTO.value -> {
                            body["Type"] = UploadingPostType.PHOTO
                        }
                        MediaType.VIDEO.value -> {
                            body["Type"] = UploadingPostType.VIDEO
                        }
                        MediaType.LINK.value -> {
                            body["Type"] = UploadingPostType.LINK
                        }
                        else -> {

                        }
                    }
                }
                0 -> {
                    body["Type"] = UploadingPostType.TEXT
                }
                else -> {
                    body["Type"] = UploadingPostType.MULTIPLE
                }
            }
            // Upload events are always reported under the Create Post screen.
            sendGeneralEvent(GeneralEvent.UPLOADED_POST, ScreenName.CREATE_POST, body)
        }
    }

    /**
     * Every send method in this class ends here. The map passed in is changed in place, and a null
     * body starts a new map.
     */
    fun trackEvent(event: String, body: HashMap<String, Any?>? = null) {
        val bodyMap = body ?: HashMap()
        val userId = SharedPreferenceManager.getUserId()
        // A user id of 0 is treated as having no user, so the "user_id" key is left out.
        if (userId != 0L) {
            bodyMap["user_id"] = userId
        }
        // When isRelease is false, none of the three SDKs receives the event.
        if (SharedPreferenceManager.isRelease) {
            val bundle = Bundle()
            // The Bundle holds only strings, so Firebase and Facebook receive user_id 42 as "42",
            // and a null value as "null".
            bodyMap.keys.forEach { key ->
                bundle.putString(key, bodyMap[key].toString())
            }
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
            AppEventsLogger.newLogger(context).logEvent(event, bundle)
            // Mixpanel gets a JSONObject built from the same map, so it keeps the original value
            // types, unlike the Bundle.
            val jsonObject = JSONObject(bodyMap)
            MixpanelAPI.getInstance(context, MIXPANEL_TOKEN).track(event, jsonObject)
        }
    }

    /**
     * Reports a "Fail" event. "method" is always set, while "reason" and "error_code" are set only
     * when they are non-null.
     */
    fun trackError(errorMessage: String?, method: String, errorCode: Int?) {
        val body = HashMap<String, Any?>()
        if (errorMessage != null) {
            body["reason"] = errorMessage
        }
        body["method"] = method
        if (errorCode != null) {
            body["error_code"] = errorCode
        }
        trackEvent(GeneralEvent.FAIL, body)
    }

    /**
     * Does anything only in release and only when the user has an id. It aliases that id to
     * Mixpanel's current distinct id, identifies the events and the profile with it, then fills
     * the profile properties.
     */
    fun setMixpanelUser(userModel: UserModel?) {
        if (SharedPreferenceManager.isRelease) {
            if (userModel?.id != null) {
                val mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN)
                // alias links the numeric user id to the current distinctId. Both identify calls
                // then use that same distinctId, so events and profile updates go to one identity.
                mixpanel.alias(userModel.id!!.toString(), mixpanel.distinctId)
                mixpanel.identify(mixpanel.distinctId)
                mixpanel.people.identify(mixpanel.distinctId)
                mixpanel.people.set("ID", userModel.id!!.toString())
                // Email, phone and photo are set only when non-null, while first name, last name
                // and username are set even when null.
                if (userModel.email != null) {
                    mixpanel.people.set("\$email", userModel.email)
                }
                mixpanel.people.set("\$first_name", userModel.firstName)
                mixpanel.people.set("\$last_name", userModel.lastName)
                mixpanel.people.set("Username", userModel.username)
                if (userModel.phone != null) {
                    mixpanel.people.set("\$phone", userModel.phone)
                }
                if (userModel.photo != null) {
                    mixpanel.people.set("Photo", userModel.photo)
                }
                mixpanel.people.set("Language", K.string.kLanguageParameter())
                // Only a value of exactly 1 counts as connected; any other value, including null,
                // is reported as false.
                mixpanel.people.set("Connected to Facebook", userModel.isConnectedToFacebook == 1)
                // Reported as true only when both coarse and fine location permissions are
                // granted.
                mixpanel.people.set("Enable location enabled", (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                // An empty phone string counts as not added here, even though the block above
                // still sets "$phone" to it.
                mixpanel.people.set("Phone number added", !userModel.phone.isNullOrEmpty())
                mixpanel.people.set("Bio added", !userModel.about.isNullOrEmpty())
                updateMixpanelMobileDataSpent()
            }
        }
    }

    /**
     * Sets the "We know user city" flag on the Mixpanel profile, in release only.
     */
    fun updateMixpanelKnowUserCity(isKnown: Boolean) {
        if (SharedPreferenceManager.isRelease) {
            val mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN)
            mixpanel.people.set("We know user city", isKnown)
        }
    }

    fun updateMixpanelMobileDataSpent() {
        if (SharedPreferenceManager.isRelease) {
        }
    }

    /**
     * Needs both a release build flag and SharedPreferenceManager.isOnline(); otherwise the token
     * is not registered, and this method does not retry.
     */
    fun setMixpanelPushToken(pushToken: String?) {
        if (SharedPreferenceManager.isRelease) {
            if (SharedPreferenceManager.isOnline()) {
                val mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN)
                mixpanel.people.setPushRegistrationId(pushToken)
            }
        }
    }

    /**
     * Unlike setMixpanelPushToken, this does not check isOnline before clearing the token.
     */
    fun removePushToken() {
        if (SharedPreferenceManager.isRelease) {
            val mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN)
            mixpanel.people.clearPushRegistrationId()
        }
    }

    /**
     * Values sent under "Screen Name" by sendGeneralEvent and sendFeedEvent.
     */
    object ScreenName {
        const val NONE = "none"
        const val CHAT = "Chat"
        const val CHAT_LIST = "Chat List"
        const val CHAT_INFO = "Chat Details"
        const val USER_FEED = "User Feed / Profile"
        const val INFINITY_FEED = "Infinity Feed"
        const val POST_VIEW = "Post View"
        const val CREATE_POST = "Create Post"
        const val NOTIFICATIONS = "Notifications"
        const val FOLLOW_LIST = "Follow List"
        const val SUGGESTED_PEOPLE = "Suggested People"
        const val EVENT_LIST = "Event List"
        const val EVENT_VIEW = "Event View"
        const val EVENT_CREATE = "Add Event"
        const val SAVED_POSTS = "Saved Posts"
        const val WELCOME_CONTROLLER = "Welcome Screen"
        const val SIGN_IN = "Sign in"
        const val SIGNUP_CREATE_ACCOUNT = "Register"
        const val SIGNUP_LOCATION = "Location on Register"
        const val SIGNUP_PHONE_VERIFICATION = "Phone Verification"
        const val SIGNUP_USERNAME = "Username"
        const val SIGNUP_CATEGORIES = "Categories on Register"
        const val PROFILE_SETTINGS = "Profile Settings"
        const val LANGUAGE_SELECTOR = "Language Selector"
        const val SEARCH = "Search"
        const val LIVESTREAM = "Live Stream"
        const val PLAY_LIVESTREAM = "Live Stream Player"
        const val VOTERS_LIST = "Voters List"
    }

    /**
     * Event names passed to sendGeneralEvent or trackEvent. The string values, not the constant
     * names, are what gets sent, so editing a value changes the reported event name.
     */
    object GeneralEvent {
        const val QUIT_APP = "Quit app"
        const val SIGNUP_LOCATION_SCREEN_OPENED = "Screen O3 (Location) opened"
        const val SIGNUP_LOCATION_SELECT_CITY = "Selected a city"
        const val SIGNUP_CATEGORIES_OPENED = "Screen O4 (Topics) opened"
        const val SIGNUP_CATEGORIES_BUTTON_USED = "O4 Button Used"
        const val SIGNUP_CREATE_ACCOUNT_OPENED = "Screen O5 (Register) opened"
        const val SIGNUP_REGISTER_FAILED = "Could not register"
        const val SIGN_IN_ACTION = "Tapped Sign in"
        const val FAVORITE_TOPIC_SELECTED = "Favorite Topic selected"
        const val SIGNUP_REGISTERED = "Registered"
        const val SIGNUP_ACTION = "Tapped on Register"
        const val SIGN_IN_FAILED = "Failed Sign in"
        const val SIGN_IN_SUCCESS = "Successful Sign in"
        const val FIREBASE_AUTH_FAILED = "Fail: Firebase Auth"
        const val SIGNUP_USERNAME_OPENED = "Screen O6 (UserName) opened"
        const val SIGNUP_USERNAME_SAVE_ACTION = "Tapped Save"
        const val WELCOME_SCREEN_OPENED = "Screen O2 (Welcome) opened"
        const val FEED_CHANGED = "Feed changed"
        const val CHANGE_FEED = "Changed Feed"
        const val SORTING_CHANGED = "Sorting Changed"
        const val LANGUAGE_SELECTOR_OPENED = "Screen O1 (Language) opened"
        const val LANGUAGE_DID_CHANGED = "Language Selected"
        const val USED_NOTIFY_ME = "Used Notify me"
        const val SEARCHED = "Searched"
        const val TAKE_MEDIA = "Take a Media"
        const val MEDIA_FROM_GALLERY = "Media from gallery"
        const val EDIT_PHOTO = "Edit Photo"
        const val EDIT_VIDEO = "Edit video"
        const val MEDIA_TAPED = "Photo or Video Taped"
        const val LINK_TAPED = "Link taped"
        const val POST_LOCATION_TAPED = "Taped on location of the post"
        const val COMMENT_TAPED = "Comments Button Taped"
        const val TAPED_POST = "Taped Post"
        const val TAPED_ON_SEARCH = "Taped on Search"
        const val TAPED_ON_MY_PROFILE = "Taped on My Profile"
        const val TAPED_CHATS = "Taped Chats"
        const val LIKE_DISLIKE = "Like or dislike"
        const val REPOST = "Repost"
        const val SHARED = "Shared"
        const val POSTED_COMMENT = "Posted a comment"
        const val REPLY_CLICKED = "Reply button clicked"
        const val POSTED_REPLY = "Posted a reply"
        const val VIEW_MORE_REPLIES = "View more replies taped"
        const val DOTS_BUTTON = "Dots Button Clicked"
        const val BLOCK_USER = "Blocked a user"
        const val MUTE_USER = "Muted a user"
        const val REPORT_USER = "Reported a user"
        const val TAPED_OTHER_USER_PROFILE = "Taped on other user's profile"
        const val FOLLOWED_USER = "Followed a user"
        const val UPLOADED_POST = "Uploaded a post"
        const val TAPED_ON_USER_IN_CHAT = "Taped on the user in chat"
        const val CONVERSATION_OPENED = "Opened a conversation"
        const val ADD_ATTACHMENT_IN_CHAT = "Taped on add an attachment"
        const val ATTACHED_VIDEO_IN_CHAT = "Attached a video"
        const val ATTACHED_PHOTO_AND_VIDEO_IN_CHAT = "Attached multiple"
        const val ATTACHED_PHOTO_IN_CHAT = "Attached a photo"
        const val MESSENGER_OPENED = "Messanger opened"
        const val SENT_VOICE_MESSAGE = "Sent a voice message"
        const val RECEIVE_VOICE_MESSAGE = "Received a voice message"
        const val LISTENED_VOICE_MESSAGE = "Listened a voice message"
        const val CREATE_EVENT_OPENED = "Opened Create an Event"
        const val CREATE_EVENT_STARTED = "Started creating the event"
        const val CREATED_EVENT = "Created the event"
        const val ADDED_EVENT_PHOTO = "Added cover photo to the event"
        const val ADDED_EVENT_LINK = "Added Link for ticket to the event"
        const val EVENT_OPENNED = "Opened an event"
        const val EVENT_VIEW_MORE = "Opened more in Event view"
        const val NOTIFICATIONS_OPENED = "Notifications screen opened"
        const val EVENT_WIDGET_TAPPED = "Opened the Events Widget"
        const val SETTINGS_TAPPED = "Settings Taped"
        const val PHONE_NUMBER_ENTERED = "Phone number entered"
        const val SHARE_BUTTON = "Share Button Clicked"
        const val LEFT_THE_VIEW = "Left the view"
        const val CLOSE_PROFILE_VIEW = "Close Profile View"
        const val CLOSE_POST_VIEW = "Close Post View"
        const val FIND_TICKETS_USED = "Used Find Tickets"
        const val USED_EVENTS_IN_CITY = "Used Events in City"
        const val POSTING_VIEW_OPENED = "Posting view opened"
        const val CLOSE_POSTING_VIEW = "Close Posting view"
        const val TAPED_SUGGESTED_TAGS = "Taped suggested Tags"
        const val PROFILE_LOADED = "Profile Loaded"
        const val PHONE_NUMBER_VERIFICATION_CODE = "Tried to send the code"
        const val PHONE_NUMBER_VERIFIED = "Verified phone number"
        const val PHONE_VERIFICATION_CODE_ENTERED = "Code entered"
        const val PHONE_VERIFICATION_RESEND_CODE = "Resend used"
        const val FAIL = "Fail"
        const val STARTED_LIVESTREAM = "Started a livestream"
        const val FINISHED_LIVESTREAM = "Finished a livestream"
        const val OPENED_LIVESTREAM = "Opened a livestream"
        const val WATCHED_LIVESTREAM = "Watched a livestream"
        const val CLOSED_LIVESTREAM = "Closed a livestream"
    }

    /**
     * Values for "Type" in sendLikeEvent.
     */
    object LikePostType {
        const val LIKE = "Like Post"
        const val UNLIKE = "Unlike Post"
        const val DISLIKE = "Dislike Post"
    }

    /**
     * Values for "Where" in sendShareEvent.
     */
    object ShareEvent {
        const val WHATSAPP = "WhatsApp"
        const val TELEGRAM = "Telegram"
        const val FACEBOOK_MESSAGER = "Facebook Messenger"
        const val VIBER = "Viber"
        const val FACEBOOK = "Facebook"
        const val TWITTER = "Twitter"
        const val LINK = "Link Copied"
    }

    /**
     * These are sent directly as event names through sendTabBarEvent.
     */
    object TabBarEvent {
        const val HOME_BUTTON = "Taped Home Button"
        const val ACTIVITY = "Taped on notifications"
        const val NEW_POST = "Taped Create a New Post"
    }

    /**
     * Values for "Action Type" in sendDotsEvent.
     */
    object DotsActionType {
        const val CANCELED = "Canceled"
        const val EDIT = "Edit"
        const val DELETE = "Delete"
        const val BLOCK = "Block"
        const val UNBLOCK = "Unblock"
        const val REPORT = "Report"
    }

    /**
     * Values for the feedEventType argument, sent as "Type".
     */
    object FeedEventType {
        const val PULL_REFRESH = "Pull to refresh"
        const val HOME_BUTTON_REFRESH = "Home Button Refresh"
    }

    /**
     * Values for the feedType argument, sent as "Feed Type".
     */
    object FeedType {
        const val INFINITY = "Infinity Feed"
        const val USER = "User"
    }

    /**
     * Event names for the first argument of sendFeedEvent.
     */
    object FeedEvent {
        const val TAPPED_ON_LOAD_MORE = "Taped on Load older posts"
        const val FEED_LOADED = "Feed Loaded"
        const val GROUP_POST_SEEN = "Group Post Seen"
        const val GROUP_POST_SCROLLED = "Group Post Scrolled"
        const val TAPPED_ON_POST = "Taped on a post"
        const val REFRESH = "Refresh"
    }

    /**
     * Values that sendPostUploaded stores under "Type".
     */
    object UploadingPostType {
        const val MULTIPLE = "Multiple"
        const val PHOTO = "Photo"
        const val VIDEO = "Video"
        const val TEXT = "Text"
        const val LINK = "Link"
    }

}
