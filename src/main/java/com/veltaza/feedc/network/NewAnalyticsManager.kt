/*
 * Builds analytics event payloads from app models and hands each one to the instance returned by
 * AnalyticsManager.getInstance with the application context. Each send method fills a HashMap of
 * property names to values, either a fresh one or one the caller passes in to carry extra
 * properties. It then calls trackEvent once, with an event name taken from a private constant, an
 * enum value or a literal. Login and draft-creation events send a null payload instead. The nested
 * enums supply the fixed strings reported for pages, interactions, feeds, signup, follow sources
 * and widgets, and no state is kept between calls.
 */
package com.veltaza.feedc.network

import com.veltaza.feedc.application.App
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.utils.SystemUtils

object NewAnalyticsManager {

  private const val OPENED_DRAFT: String = "Opened a Draft"
  private const val PAGE_LOADED: String = "Complementary Page Loaded"
  private const val LIVESTREAM_INTERACTION: String = "Livestream Interaction"
  private const val SIGN_UP: String = "Sign Up"
  private const val LIVESTREAM_STARTED: String = "Livestream Started"
  private const val LOGIN: String = "Log in"
  private const val CREATING_DRAFT: String = "Creating Draft"
  private const val POST_CREATION: String = "Post Creation"
  private const val FEED_OPENED: String = "Feed Opened"
  private const val WIDGET_INTERACTION: String = "Widget Interaction"
  private const val CLICKED_ON_HYPERLINK: String = "Clicked On Hyperlink"
  private const val FOLLOWED_USER: String = "Followed User"

  /**
   * A caller-supplied body is changed in place, and these two keys overwrite any entries of the
   * same name. The authenticated flag is read from SharedPreferenceManager at send time.
   */
  fun sendPageLoaded(pageName: PageName, body: HashMap<String, Any?> = hashMapOf()) {
    body["Type of page"] = pageName.value
    body["Authenticated user"] = SharedPreferenceManager.isOnline()
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(PAGE_LOADED, body)
  }

  enum class PageName(val value: String) {
    DRAFTS("Drafts")
  }

  fun sendOpenedDraft(post: PostModel?) {
    val body: HashMap<String, Any?> = hashMapOf()
    // The key is always present; a null post stores a null value, which the Any? map allows.
    body["Post id"] = post?.id
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(OPENED_DRAFT, body)
  }

  fun sendStreamInteractionEvent(
    postInteractionType: PostInteractionType,
    stream: Stream?,
    whereShared: String? = null,
    body: HashMap<String, Any?> = hashMapOf()
  ) {
    body["Type of interaction"] = postInteractionType.value
    // The id is sent as a Long, and the key is left out when the stream or its id is null.
    stream?.id?.let { body["Stream id"] = it.toLong() }
    // These creator flags compare against 1, so a null stream or user reports false.
    body["Creator is news"] = stream?.user?.isRSS == 1
    body["Creator is verified"] = stream?.user?.isVerified == 1
    body["Creator is popular"] = stream?.user?.isPopular == 1
    whereShared?.let { body["Shared where"] = it }
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(LIVESTREAM_INTERACTION, body)
  }

  /**
   * The event name is the interaction type's value rather than a constant. Feed context keys
   * appear only when given, while post fields are always written, with empty or zero defaults when
   * the post is null.
   */
  fun sendPostInteractionEvent(
    postInteractionType: PostInteractionType,
    postModel: PostModel?,
    feedCategory: FeedCategory? = null,
    feedTitle: String? = null,
    feedTab: String? = null,
    shareType: String? = null,
    body: HashMap<String, Any?> = hashMapOf()
  ) {
    feedCategory?.let { body["Feed type"] = it.value }
    feedTitle?.let { body["Feed title"] = it }
    feedTab?.let { body["Feed tab"] = it }
    shareType?.let { body["Shared where"] = it }

    // Any non-null sponsored value marks the post as an ad, whatever its content.
    body["Is ad"] = postModel?.sponsored != null
    body["Post title"] = postModel?.title ?: ""
    body["Post id"] = postModel?.id ?: ""
    postModel?.user?.userName?.let { body["Username of creator"] = it }
    body["Creator is verified"] = postModel?.user?.isVerified == true
    body["Creator is popular"] = postModel?.user?.isPopular == true
    // Attachments are counted by matching linkType against MediaType values. Two photos and one
    // video give 2 and 1, and other link types fall into neither count.
    body["Number of pictures attached"] = postModel?.mediaAttachments?.count { it.linkType == MediaType.PHOTO.value } ?: 0
    body["Number of videos attached"] = postModel?.mediaAttachments?.count { it.linkType == MediaType.VIDEO.value } ?: 0
    body["Is hyperlink attached"] = (postModel?.linksAttachments?.size ?: 0) > 0
    body["Poll attached"] = (postModel?.pollsList?.size ?: 0) > 0
    body["Poll title"] = postModel?.pollsList?.firstOrNull()?.title ?: ""
    body["Number of hashtags attached"] = postModel?.hashTags?.size ?: 0
    // Each tag name gets a "#" prefix, so "news" is reported as "#news".
    body["Hashtags"] = postModel?.hashTags?.map { "#${it.name}" } ?: emptyList<String>()
    body["Number of mentions attached"] = postModel?.mentions?.size ?: 0
    body["Mentions"] = postModel?.mentions?.map { "${it.displayName}" } ?: emptyList<String>()
    val postText: String? = postModel?.postFormatText
    // Text counts as present if either the formatted text or the raw text from HTMLUtils is
    // non-empty.
    val hasText = !postText.isNullOrEmpty() || HTMLUtils.getRawPostText(postModel).isNotEmpty()
    body["Has text"] = hasText
    // The formatted text's length wins whenever it is non-null, so an empty formatted text reports
    // 0 and the raw text is measured only when it is null.
    body["Number of character"] = postText?.length ?: HTMLUtils.getRawPostText(postModel).length
    body["Number of character in a title"] = postModel?.title?.length ?: 0

    AnalyticsManager.getInstance(App.getAppContext())
      .trackEvent(postInteractionType.value, body)
  }

  /**
   * These values are sent directly as event names by sendPostInteractionEvent.
   */
  enum class PostInteractionType(val value: String) {
    OPEN("Opened Post"), LIKE("Liked Post"), COMMENT("Commented on Post"), SHARE(
      "Shared a Post"
    ),
    POLL_VOTE("Poll Vote"), SAVE("Saved a Post")
  }

  /**
   * The value is reported under "Feed type" by both post interaction and feed open events.
   */
  enum class FeedCategory(val value: String) {
    HOME("Homepage feed"), WORLD("World feed"), USER("User feed"), COUNTRY(
      "Country feed"
    ),
    CITY("City feed"), SIMILAR_POSTS("Similar posts feed"), VIDEO("Video feed"), POLL(
      "Poll feed"
    ),
    HASHTAG("Hashtag feed"), POST_VIEW("Post View")
  }

  fun sendSignUpEvent(user: UserModel?, type: SignupType, body: HashMap<String, Any?> = hashMapOf()) {
    // No event is sent at all without a user.
    if (user == null) return
    body["Name"] = user.firstName
    body["Feedc user id"] = user.id
    user.email?.let { body["Email address"] = it }
    user.phone?.let { body["Phone number"] = it }
    body["Username"] = user.username
    body["Type registration"] = type.value
    // The stored app language code is turned into a language name before sending.
    body["Language"] = SystemUtils.getLanguageNameByCode(SharedPreferenceManager.getAppLanguage())

    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(SIGN_UP, body)
  }

  enum class SignupType(val value: String) {
    PHONE("Phone"), EMAIL("Email"), FACEBOOK("Facebook")
  }

  fun sendLivestreamStarted(title: String, body: HashMap<String, Any?> = hashMapOf()){
    body["live title"] = title
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(LIVESTREAM_STARTED, body)
  }

  /**
   * Unlike sendPostInteractionEvent, the video and picture counts here are null rather than 0 when
   * the post or its attachments are null.
   */
  fun sendCreatePostEvent(post : PostModel?, body: HashMap<String, Any?> = hashMapOf()) {

    body["Post title"] = post?.title ?: ""
    // The title is trimmed before counting, so "  Hi " gives 2.
    body["Number of characters"] = post?.title?.trim()?.length ?: 0
    body["Number of video attached"] = post?.mediaAttachments?.count { it.linkType == MediaType.VIDEO.value }
    body["Number of picture attached"] = post?.mediaAttachments?.count { it.linkType == MediaType.PHOTO.value }
    body["Hyperlink attached"] = post?.linksAttachments?.isNotEmpty() == true
    body["Poll attached"] = post?.pollsList?.isNotEmpty() == true
    body["Number of mentions attached"] = post?.mentions?.size ?: 0
    // Mentions are written only when the list is non-empty, and null display names are dropped.
    post?.mentions?.takeIf { it.isNotEmpty() }?.mapNotNull { it.displayName }?.let {
      body["Mentions"] = it
    }
    // Text presence is judged only from the raw text here, not from postFormatText.
    body["Has text"] = HTMLUtils.getRawPostText(post).isNotEmpty()
    body["Old draft"] = post?.isOldDraft == true

    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(POST_CREATION, body)
  }

  fun sendLoginEvent() {
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(LOGIN, null)
  }

  /**
   * "Default feed" is always sent, false unless stated, while the other feed keys appear only when
   * non-null.
   */
  fun sendFeedOpenEvent(
      feedCategory: FeedCategory? = null,
      feedTitle: String? = null,
      feedTab: String? = null,
      isDefaultFeed: Boolean = false,
      body: HashMap<String, Any?> = hashMapOf()
  ) {
    feedCategory?.let { body["Feed type"] = it.value }
    feedTitle?.let { body["Feed title"] = it }
    feedTab?.let { body["Feed tab"] = it }
    body["Default feed"] = isDefaultFeed
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(FEED_OPENED, body)
  }

  fun sendSearchedEvent(
    typeOfInputField: String,
    body: HashMap<String, Any?> = hashMapOf()
  ) {
    body["Type of input field"] = typeOfInputField
    // The event name is a literal here rather than one of the constants.
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent("Searched", body)
  }

  fun sendClickedOnHyperlinkEvent(
    isFeed: Boolean,
    username: String,
    body: HashMap<String, Any?> = hashMapOf()
  ) {
    // Only two locations are reported, "feed" or "postview".
    body["Where"] = if (isFeed) "feed" else "postview"
    body["User who posted"] = username
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(CLICKED_ON_HYPERLINK, body)
  }

  fun sendFollowedUser(
    from: FollowedFrom,
    userID: Long?,
    username: String?,
    isRss: Boolean,
    isPopular: Boolean,
    isVerified: Boolean,
    body: HashMap<String, Any?> = hashMapOf()
  ) {
    // The id and username keys are omitted when null, but the three flags are always sent.
    userID?.let { body["ID of user followed"] = it.toLong() }
    username?.let{ body["Username of user followed"] = username }
    body["News followed"] = isRss
    body["Popular followed"] = isPopular
    body["Verified followed"] = isVerified
    // The key string is reported exactly as written, so editing it changes the property name seen
    // downstream.
    body["Where did click on followong occure"] = from.value
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(FOLLOWED_USER, body)
  }

  fun sendWidgetInteractionEvent(
    type: WidgetType,
    interactionType: WidgetInteractionType,
    values: List<String> = emptyList(),
    body: HashMap<String, Any?> = hashMapOf()
  ) {
    // Locale-independent lowercasing keeps the reported values stable on every device locale
    body["Type of interaction"] = interactionType.name.lowercase()
    body["Type of widget"] = type.name.lowercase()
    // An empty list leaves the key out rather than sending an empty array.
    if (values.isNotEmpty()) body["Values on widget"] = values
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(WIDGET_INTERACTION, body)
  }

  fun sendCreatingDraft() {
    AnalyticsManager.getInstance(App.getAppContext()).trackEvent(CREATING_DRAFT, null)
  }

  /**
   * These values are reported as the place where the follow happened.
   */
  enum class FollowedFrom(val value: String) {
    LIVESTREAM("Livestream"), FOLLOWERS_LIST("Followers list"), ONBOARDING("Onboarding"), SEARCH("Search"), POST_VIEW("Post view"), USER_PROFILE("User profile")
  }

  /**
   * The names of these constants, lowercased, are the reported values, so renaming a constant
   * changes the data sent.
   */
  enum class WidgetType {
    PLACE, HASHTAG, POLL
  }

  /**
   * Reported lowercased, for example "scroll" or "click".
   */
  enum class WidgetInteractionType {
    SCROLL, CLICK
  }

}
