/*
 * Builds request parameters for feed, post-interaction and widget calls, passes them to
 * PostsNetworkManager or NetworkManager, and returns each call's Single without subscribing to it.
 * Most methods start from the map returned by JsonUtils.appendFeedApiCredentials, add keys for
 * that call, and may add location data read from LocationManager at the moment of the call. The
 * profile-header and report calls instead start from appendCoreApiCredentials wrapped around
 * appendDeviceInfo, and they use snake_case keys. The remaining calls pass the user id and token
 * from SharedPreferenceManager as direct arguments. FeedRepository declares no fields, so every
 * request reads the stored credentials and location as they are when it is built.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.JsonUtils

import io.reactivex.Single

import kotlin.collections.hashMapOf

import retrofit2.Response

object FeedRepository: BaseRepository() {

    /**
     * Only CITY sets "type" to 0 and only COUNTRY sets it to 1; for any other FeedType no "type"
     * key is added.
     */
    fun getTrendingPostsWidget(type: FeedType): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        if (type == FeedType.CITY) parameters["type"] = 0
        if (type == FeedType.COUNTRY) parameters["type"] = 1
        return PostsNetworkManager.getInstance().getTrendingPostsWidget(parameters)
    }

    fun getPostDetails(postID: String?): Single<Any> {
        // The user id is sent as a string through toString(), and the token is read again on every
        // call, so a logout or login between calls changes what is sent.
        return PostsNetworkManager.getInstance().getPostDetails(postID, SharedPreferenceManager.getUserId().toString(), SharedPreferenceManager.getToken())
    }

    fun checkIsNewPostsFromFollowing(): Single<Any> {
        return PostsNetworkManager.getInstance().checkIsNewPostsFromFollowing(SharedPreferenceManager.getUserId())
    }

    /**
     * The nullable return comes from the safe call on getInstance(): if it yields null, this
     * method returns null instead of throwing, and callers must check for that.
     */
    fun getSimilarPosts(postID: String?, newFeed: Boolean): Single<Any>? {
        val parameters = JsonUtils.appendFeedApiCredentials()
        // postID may be null, and the key is then still put into the map with a null value.
        parameters["postId"] = postID
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance()?.getSimilarPosts(parameters)
    }

    fun checkIsEditablePost(postID: String?, partKey: String?): Single<Any> {
        return PostsNetworkManager.getInstance().checkIsEditablePost(postID, SharedPreferenceManager.getUserId().toString(), partKey)
    }

    /**
     * Same pattern as getSimilarPosts, with the video attachment id added under "attachmentId".
     */
    fun getSimilarVideos(postID: String?, videoAttachmentId: String? , newFeed: Boolean): Single<Any>? {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["postId"] = postID
        parameters["attachmentId"] = videoAttachmentId
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance()?.getSimilarVideos(parameters)
    }

    fun getLocalFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        // Each location key is added only when its source is non-null, so with no known
        // coordinates or place the request carries only the credentials and newFeed.
        LocationManager.getCurrentCoordinates()?.let { parameters["latitude"] = it.latitude }
        LocationManager.getCurrentCoordinates()?.let { parameters["longitude"] = it.longitude }
        // "city" takes the place's id, not a name, and "country" takes its countryCode; either one
        // can be missing on its own.
        LocationManager.getCurrentPlace()?.id?.let { parameters["city"] = it }
        LocationManager.getCurrentPlace()?.countryCode?.let { parameters["country"] = it }
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance().getLocalFeed(parameters)
    }

    fun getNewsFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        // The country is included only when the current place has a countryCode; otherwise the
        // server gets no country for this feed.
        LocationManager.getCurrentPlace()?.countryCode?.let { parameters["country"] = it }
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance().getNewsFeed(parameters)
    }

    fun getTrendingFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        LocationManager.getCurrentPlace()?.countryCode?.let { parameters["country"] = it }
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance().getTrendingFeed(parameters)
    }

    fun getFollowingFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance().getFollowingFeed(parameters)
    }

    fun getForYouFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        return PostsNetworkManager.getInstance().getForYouFeed(parameters)
    }

    /**
     * feedSubType is forwarded unchanged under "feedType", and the hashtag id goes under
     * "hashTagId".
     */
    fun getHashtagFeed(hashtagID: String, newFeed: Boolean, feedSubType: Int): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        parameters["hashTagId"] = hashtagID
        parameters["feedType"] = feedSubType
        return PostsNetworkManager.getInstance().getHashtagsFeed(parameters)
    }

    fun getCityFeed(city: String, newFeed: Boolean, feedSubType: Int): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        parameters["city"] = city
        parameters["feedType"] = feedSubType
        return PostsNetworkManager.getInstance().getCityFeed(parameters)
    }

    fun getCountryFeed(country: String, newFeed: Boolean, feedSubType: Int): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        parameters["country"] = country
        parameters["feedType"] = feedSubType
        return PostsNetworkManager.getInstance().getCountryFeed(parameters)
    }

    fun getPollsFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        LocationManager.getCurrentPlace()?.countryCode?.let { parameters["country"] = it }
        return PostsNetworkManager.getInstance().getPollFeed(parameters)
    }

    fun getWorldFeed(newFeed: Boolean, feedSubType: Int): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        LocationManager.getCurrentPlace()?.countryCode?.let { parameters["country"] = it }
        parameters["feedType"] = feedSubType
        return PostsNetworkManager.getInstance().getWorldFeed(parameters)
    }

    fun getVideosFeed(newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        LocationManager.getCurrentPlace()?.countryCode?.let { parameters["country"] = it }
        return PostsNetworkManager.getInstance().getVideosFeed(parameters)
    }

    fun getUserFeed(userID: Long?, newFeed: Boolean): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["newFeed"] = newFeed
        // A null userID still adds the "visitedUserId" key, but with a null value.
        parameters["visitedUserId"] = userID?.toString()
        return PostsNetworkManager.getInstance().getUserFeed(parameters)
    }

    fun repost(postID: String?): Single<Any>? {
        return null
    }

    fun answerPoll(postID: String?, pollId: String?, pollAnswerId: String?): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        // Location is nested as a map holding latitude and longitude under a single "location"
        // key, unlike the flat latitude/longitude keys in getLocalFeed; it is left out entirely
        // when no coordinates are known.
        LocationManager.getCurrentCoordinates()?.let { parameters["location"] = hashMapOf("latitude" to it.latitude , "longitude" to it.longitude) }
        parameters["postId"] = postID
        parameters["pollId"] = pollId
        parameters["pollAnswerId"] = pollAnswerId
        return PostsNetworkManager.getInstance().answerPoll(parameters)
    }

    fun upvotePost(postID: String?, postPartKey: String?): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        LocationManager.getCurrentCoordinates()?.let { parameters["location"] = hashMapOf("latitude" to it.latitude , "longitude" to it.longitude) }
        parameters["id"] = postID
        parameters["partitionKey"] = postPartKey
        return PostsNetworkManager.getInstance().upvotePost(parameters)
    }

    /**
     * Unlike upvotePost, removing an upvote sends no location.
     */
    fun removeUpvotePost(postID: String?, postPartKey: String?): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["id"] = postID
        parameters["partitionKey"] = postPartKey
        return PostsNetworkManager.getInstance().removeUpvotePost(parameters)
    }

    fun deletePost(postID: String?, postPartKey: String?): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        parameters["id"] = postID
        parameters["partitionKey"] = postPartKey
        return PostsNetworkManager.getInstance().deletePost(parameters)
    }

    fun addPostToBookmark(postID: String?, postPartKey: String?): Single<Any> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        LocationManager.getCurrentCoordinates()?.let { parameters["location"] = hashMapOf("latitude" to it.latitude , "longitude" to it.longitude) }
        parameters["postId"] = postID
        // Bookmark calls send the partition key as "postPartitionKey", while upvote and delete
        // send it as "partitionKey".
        parameters["postPartitionKey"] = postPartKey
        return PostsNetworkManager.getInstance().addPostToBookmark(parameters)
    }

    /**
     * The return type is Single<Response<Void>>, so callers read the HTTP status instead of a
     * parsed body.
     */
    fun removePostFromBookmark(postID: String?, postPartKey: String?): Single<Response<Void>> {
        val parameters = JsonUtils.appendFeedApiCredentials()
        LocationManager.getCurrentCoordinates()?.let { parameters["location"] = hashMapOf("latitude" to it.latitude , "longitude" to it.longitude) }
        parameters["postId"] = postID
        parameters["postPartitionKey"] = postPartKey
        return PostsNetworkManager.getInstance().removePostFromBookmark(parameters)
    }

    fun getUserFeedHeaderProfile(userID: Long?, username: String?): Single<Any> {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        // The user id is sent only when it is positive: 42 is included, while 0, negative values
        // or null are left out. The username is sent whenever it is non-null, even when empty.
        userID?.let { if (it > 0) parameters["feed_user_id"] = it }
        username?.let { parameters["feed_username"] = it }
        return NetworkManager.getInstance().getUserFeedHeaderProfile(parameters)
    }

    fun getUserProfileInfo(userID: Long): Single<Any> {
        return PostsNetworkManager.getInstance().getUserProfileInfo(userID.toString())
    }

    fun reportPost(postID: String?, reason: String, text: String?): Single<Any>? {
        val parameters = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo())
        parameters["post_id"] = postID
        parameters["reason"] = reason
        // The reason is always sent, but text is added only when it is non-null and non-empty, so
        // "" and null give the same request.
        text?.let { if (it.isNotEmpty()) parameters["text"] = it }
        return NetworkManager.getInstance()?.reportPost(parameters)
    }

    fun getBookmarks(pageIndex: Int): Single<Any> {
        // The page size is fixed at 15, so pageIndex 2 asks for the third block of 15 if indexing
        // starts at 0.
        return PostsNetworkManager.getInstance().getBookmarks(SharedPreferenceManager.getToken(), SharedPreferenceManager.getUserId().toString(), pageIndex, 15)
    }

    fun getTrendingHashtags(countryCode: String?): Single<Any> {
        return PostsNetworkManager.getInstance().getTrendingHashtags(countryCode)
    }

    fun getPollWidget(countryCode: String?): Single<Any> {
        return PostsNetworkManager.getInstance().getPollWidgetList(countryCode)
    }

    fun getWeatherWidget(placeID: String?): Single<Any> {
        return NetworkManager.getInstance().getWeather(placeID)
    }
}
