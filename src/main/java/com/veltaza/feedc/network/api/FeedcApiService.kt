/*
 * Declares the Retrofit endpoints for the account, chat, search, follow, stream, favourite,
 * notification, event and user-management calls of the backend. Retrofit builds an implementation
 * from these annotations. Each call becomes one HTTP request on a path relative to the base URL
 * the service was built with, and returns an RxJava 2 Single that emits the decoded body once or
 * fails. Every method except getConfig and getWeather POSTs a form-encoded body built from the
 * caller's map. Those two are GETs and carry their arguments in the query string. The interface
 * holds no state, so calls can be made in any order the server accepts.
 */
package com.veltaza.feedc.network.api

import io.reactivex.Single
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Every method returns Single<Any>, so the body's shape is left to whatever converter the Retrofit
 * instance registers, and callers must cast or map the result themselves. A non-2xx status reaches
 * the subscriber as an error, not as a value.
 */
interface FeedcApiService {

    /**
     * FormUrlEncoded with FieldMap sends each map entry as name=value in an
     * application/x-www-form-urlencoded body. Values become strings through Retrofit's string
     * converter, which is toString unless another one is registered. A null value in the map makes
     * Retrofit throw IllegalArgumentException while building the request, so the Any? in the
     * signature does not allow sending nulls: leave the key out instead. The same rule holds for
     * every FieldMap method below.
     */
    @FormUrlEncoded
    @POST("auth/login.php")
    fun login(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/logout.php")
    fun logout(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/check_user.php")
    fun checkUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/verify_phone.php")
    fun verifyPhone(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/signup.php")
    fun signup(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/signup_phone.php")
    fun signupPhone(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/search.php")
    fun searchChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("search/get.php")
    fun search(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("search/list.php")
    fun getSearchList(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("search/places.php")
    fun searchLocations(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/restore_password.php")
    fun restorePassword(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/confirm_verification.php")
    fun confirmRestorePassword(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/anonymous.php")
    fun anonimLogin(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/fb_login.php")
    fun loginFacebook(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    /**
     * This call is paired with removeFollowingUser. The interface keeps no record of who is
     * followed, so any local follow state must be updated by the caller once the Single succeeds.
     */
    @FormUrlEncoded
    @POST("follow/new.php")
    fun followNewUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("follow/remove.php")
    fun removeFollowingUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/follow_list.php")
    fun getFollowList(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/profile.php")
    fun getUserFeedHeaderProfile(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("feed/categories.php")
    fun getCategories(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    /**
     * The path has no folder prefix, so it resolves directly under the base URL's path, beside the
     * auth/, chats/ and other folders.
     */
    @FormUrlEncoded
    @POST("place.php")
    fun getCurrentPlace(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("auth/country_info.php")
    fun getCountryInfo(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/get.php")
    fun getChats(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/contacts.php")
    fun getChatsContacts(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/new.php")
    fun createChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("stream/new.php")
    fun newStream(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("stream/update.php")
    fun updateStream(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("stream/get.php")
    fun getStream(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("stream/preview.php")
    fun getStreamPreview(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("stream/messages.php")
    fun getStreamMessages(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("stream/end.php")
    fun removeStream(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/remove.php")
    fun removeChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/remove_favorite.php")
    fun removeFavoriteChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/accept.php")
    fun acceptChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/get_help_chat_id.php")
    fun getHelpChatID(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/get_feedback_chat_id.php")
    fun getFeedbackChatID(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/chat_info.php")
    fun getChatInfo(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/update_chat_info.php")
    fun updateChatInfo(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/chat.php")
    fun getMessages(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/new_messages.php")
    fun getNewMessages(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/remove_messages.php")
    fun removeMessagesFromChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("favorites/set.php")
    fun setFavourites(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("favorites/new.php")
    fun addFavourite(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("favorites/remove.php")
    fun removeFavourite(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("recent_search/new.php")
    fun addToRecentSearch(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("recent_search/remove.php")
    fun removeRecentSearch(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/block.php")
    fun blockChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    /**
     * This is a GET with QueryMap, so the entries are appended to the URL as query parameters
     * rather than sent as a form body. As with FieldMap, a null value makes Retrofit throw while
     * building the request, so settings that are absent must be left out of the map.
     */
    @GET("get_config.php")
    fun getConfig(@QueryMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/get.php")
    fun getUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("post/autocomplete.php")
    fun getHashtagAutoComplete(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("mentions/autocomplete.php")
    fun getAutoComplete(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/add_users_to_chat.php")
    fun addPeopleToChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/remove_user_from_chat.php")
    fun removeUserFromChat(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("comment/new.php")
    fun comment(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/update.php")
    fun updateUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    /**
     * Unlike the map-based calls, a null placeID is simply left out of the query string. The
     * request then goes out with no place_id instead of failing.
     */
    @GET("feed/get_weather.php")
    fun getWeather(@Query("place_id") placeID: String?):
            Single<Any>

    /**
     * Blocking and unblocking are separate POST endpoints, and nothing here ties them together.
     * The caller decides which one applies from its own view of the user's state.
     */
    @FormUrlEncoded
    @POST("user/block.php")
    fun blockUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/unblock.php")
    fun unblockUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/hide.php")
    fun hideUserPosts(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/unhide.php")
    fun unHideUserPosts(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/blocked_users.php")
    fun getBlockedUsers(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/hidden_users.php")
    fun getHiddenUsers(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/report.php")
    fun reportUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    /**
     * Removing an account goes through a form POST to user/remove.php, not through an HTTP DELETE,
     * unlike the delete calls in the posts service.
     */
    @FormUrlEncoded
    @POST("user/remove.php")
    fun deleteUser(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/set_push_token.php")
    fun sendPushToken(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("post/report.php")
    fun reportPost(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("user/report_problem.php")
    fun reportAboutProblem(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("notifications/list.php")
    fun getNotifications(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("notifications/action.php")
    fun actionNotification(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("notifications/settings/get.php")
    fun getNotificationSettings(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("notifications/settings/update.php")
    fun updateNotificationSettings(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("follow/suggestions.php")
    fun getSuggestions(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("feed/streams.php")
    fun getStreams(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("chats/unread_messages.php")
    fun getUnreadMessages(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("event/new.php")
    fun createEvent(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("event/update.php")
    fun updateEvent(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("event/get.php")
    fun getEvent(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("event/list.php")
    fun getEventList(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    @FormUrlEncoded
    @POST("event/remove.php")
    fun removeEvent(@FieldMap params: HashMap<String, Any?>):
            Single<Any>

    /**
     * Nothing is sent until the Single is subscribed, and each subscription sends a fresh request.
     * The thread it runs on depends on how the call adapter was created and on the schedulers the
     * caller applies.
     */
    @FormUrlEncoded
    @POST("feed/explore.php")
    fun explore(@FieldMap params: HashMap<String, Any?>):
            Single<Any>
}
