/*
 * Declares the Retrofit endpoints for posts, comments, votes, bookmarks, polls, feeds, hashtags,
 * video uploads and location lookups. Unlike the form-based service, most calls send the caller's
 * map as a serialized request body, so its encoding is decided by the body converter registered on
 * the Retrofit instance. The remaining calls use GET with query or path parameters. Each method
 * returns a cold RxJava 2 Single that performs one request per subscription, and nothing is shared
 * between calls.
 */
package com.veltaza.feedc.network.api

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The verbs follow the server's routes, not one pattern: post votes use PUT while comment votes
 * use POST, and deletions use HTTP DELETE with a body. Check the annotation before copying a
 * neighbouring call.
 */
interface PostsApiService {

    @PUT("post/v1/post/addtobookmark")
    fun addPostToBookmark(@Body params: HashMap<String, Any?>):
            Single<Any>

    /**
     * With Response<Void> no body is parsed. A non-2xx status arrives as a successful emission, so
     * the caller must check isSuccessful, and only transport failures reach onError.
     */
    @PUT("post/v1/post/removefrombookmark")
    fun removePostFromBookmark(@Body params: HashMap<String, Any?>):
            Single<Response<Void>>

    @GET("post/v1/post/bookmarkedposts")
    fun getBookmarks(@Query("token") params: String?,
                     @Query("userid") id: String,
                     @Query("pageindex") pageIndex: Int,
                     @Query("pagesize") pageSize: Int):
            Single<Any>

    @GET("comments/v1/comments")
    fun getCommentList(@Query("postId") params: String?,
                       @Query("page") pageIndex: Int):
            Single<Any>

    @GET("comments/v1/comments/replies")
    fun getReplies(@Query("postId") params: String?,
                   @Query("parentId") id: String?,
                   @Query("page") pageIndex: Int):
            Single<Any>

    @GET("comments/v1/comments/count/{postId}")
    fun getCommentCount(@Path("postId") postID: String?):
            Single<Any>

    @POST("comments/v1/votes/removeupvote")
    fun removeUpvoteComment(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("comments/v1/votes/upvote")
    fun upvoteComment(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("comments/v1/comments")
    fun addComment(@Body params: HashMap<String, Any?>):
            Single<Any>

    @HTTP(method = "DELETE", path = "comments/v1/comments", hasBody = true)
    fun removeComment(@Body params: HashMap<String, Any?>):
            Single<Any>


    @PUT("post/v1/post/upvote")
    fun upvotePost(@Body params: HashMap<String, Any?>):
            Single<Any>

    @PUT("post/v1/post/removeupvote")
    fun removeUpvotePost(@Body params: HashMap<String, Any?>):
            Single<Any>

    /**
     * JvmSuppressWildcards keeps wildcard types out of the parameter's JVM generic signature,
     * which Retrofit reads by reflection to pick the body converter.
     */
    @POST("post/v2/post/create")
    @JvmSuppressWildcards
    fun createPost(@Body params: HashMap<String, Any?>):
            Single<Any>

    @PUT("post/v2/post/update")
    @JvmSuppressWildcards
    fun updatePost(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/similarPosts")
    fun getSimilarPosts(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/similarVideos")
    fun getSimilarVideos(@Body params: HashMap<String, Any?>):
            Single<Any>

    @HTTP(method = "DELETE", path = "post/v1/post/delete",
        hasBody = true)
    fun deletePost(@Body params: HashMap<String, Any?>):
            Single<Any>

    @HTTP(method = "DELETE", path = "post/v2/post/deletepostvideo",
        hasBody = true)
    fun deletePostVideo(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v2/post/createpostvideo")
    fun createPostVideo(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("video-uploads/v1/temp-upload-endpoint")
    fun generateNewVideoTempFile(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("video-uploads/v1/webhooks/cloud9")
    fun getStreamUploadIdFromCloud9(@Body params: HashMap<String, Any?>):
            Single<Any>

    @PUT("post/v1/post/answerpoll")
    fun answerPoll(@Body params: HashMap<String, Any?>):
            Single<Any>

    @GET("post/v1/post/search")
    fun searchPosts(
            @Query("SearchTerm") searchText: String,
            @Query("PageIndex") pageIndex: Int,
            @Query("PageSize") pageSize: Int):
            Single<Any>

    /**
     * Lat and Lon are omitted when null, so a search without a known location sends no
     * coordinates. Non-null doubles are written with toString, for example 51.5 becomes Lat=51.5.
     */
    @GET("post/v1/hashtag/list")
    fun searchHashtags(
            @Query("name") searchText: String,
            @Query("pageIndex") pageIndex: Int,
            @Query("pageSize") pageSize: Int,
            @Query("Lat") lat: Double?,
            @Query("Lon") lng: Double?):
            Single<Any>

    @GET("post/v1/poll/widgetlist")
    fun getPollWidgetList(
            @Query("CountryCode") countryCode: String?):
            Single<Any>

    @POST("post/v1/feeds/gettrendingwidget")
    fun getTrendingPostsWidget(@Body params: HashMap<String, Any?>):
            Single<Any>

    @GET("post/v1/post/iseditable")
    fun checkIsEditablePost(@Query("PostId") postID: String?,
                           @Query("UserId") userID: String,
                            @Query("PostPartitionKey") partKey: String?):
            Single<Any>

    @POST("post/v1/post/sharepost")
    fun sharePost(@Body params: HashMap<String, Any?>):
            Single<Any>

    /**
     * The Long id is written into the path: an id of 42 gives user/users/notification/42. This
     * path sits outside the post/ prefix that most other routes here use.
     */
    @GET("user/users/notification/{userId}")
    fun checkIsNewPostsFromFollowing(@Path("userId") userID: Long):
            Single<Any>

    @POST("post/v1/feeds/local")
    fun getLocalFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/news")
    fun getNewsFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/polls")
    fun getPollFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/hashtag")
    fun getHashtagsFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/foryou")
    fun getForYouFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @GET("post/v1/popularhashtag/list")
    fun getPopularHashtags(
        @Query("countryCode") countryCode: String?):
            Single<Any>

    @GET("post/v1/hashtag/widgetlist")
    fun getTrendingHashtags(
        @Query("CountryCode") countryCode: String?):
            Single<Any>

    @POST("post/v1/feeds/city")
    fun getCityFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/country")
    fun getCountryFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/world")
    fun getWorldFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/videos")
    fun getVideosFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/following")
    fun getFollowingFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/trending")
    fun getTrendingFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("post/v1/feeds/user")
    fun getUserFeed(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("location/v1/location/byCoordinates")
    fun getPlaceCoordinates(@Body params: HashMap<String, Any?>):
            Single<Any>

    @POST("location/v1/location/byIpAddress")
    fun getPlaceByIpAddress(@Body params: HashMap<String, Any?>):
            Single<Any>

    /**
     * pageIndex and pageSize are both Int and sit apart in the parameter list, so swapping them
     * still compiles. Named arguments at the call site prevent that mix-up.
     */
    @GET("post/v2/post/drafts")
    fun getDraftPosts(
            @Query("Page") pageIndex: Int,
            @Query("UserId") userID: String,
            @Query("Token") token: String?,
            @Query("Size") pageSize: Int):
            Single<Any>

    /**
     * userID is non-null while postID and token may be null. A null postID or token is left out of
     * the query string instead of failing the call.
     */
    @GET("post/v1/post/details")
    fun getPostDetails(@Query("id") postID: String?,
                       @Query("userId") userID: String,
                       @Query("token") token: String?):
            Single<Any>

    @GET("post/v1/post/userprofileinfo")
    fun getUserProfileInfo(@Query("UserId") userID: String):
            Single<Any>
}
