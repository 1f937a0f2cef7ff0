/*
 * Prepares comment data for the feed API. One method builds a local Comment from HTML text and the
 * user model held by ConfigManager, and the rest read or change comments through
 * PostsNetworkManager. Each write starts from the map returned by
 * JsonUtils.appendFeedApiCredentials(), fills it inside run and returns the network call's Single.
 * Reads pass IDs and page index straight through. Upvotes and new comments attach a location map
 * only when LocationManager has current coordinates.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostMention
import com.veltaza.feedc.models.PostUserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.DateUtils
import io.reactivex.Single

object CommentsRepository : BaseRepository() {

    /**
     * links gets a copy of attachments through toList, so later changes to the caller's list don't
     * reach the comment. createDate is the current time in whole seconds, for example 12345678 ms
     * becomes 12345, formatted by DateUtils. User fields stay null when ConfigManager has no
     * userModel.
     */
    fun createCommentModel(htmlText: String, attachments: List<PostLink>, replyID: String?): Comment {
        return Comment().apply {
            this.text = htmlText
            this.parentId = replyID
            this.links = attachments.toList()
            this.createDate = DateUtils.UTCToFormattedDate(System.currentTimeMillis() / 1000)
            this.user = PostUserModel().apply {
                photoUrl = ConfigManager.userModel?.photo
                displayName = ConfigManager.userModel?.fullName?.toString()
                userId = ConfigManager.userModel?.id
            }

            // hashTags and mentions are set only from inside this callback.
            HTMLUtils.getTagsFromHtmlText(htmlText) { hashtags, mentions ->
                this.hashTags = hashtags
                this.mentions = mentions
            }
        }
    }

    fun getCommentList(postID: String?, pageIndex: Int): Single<Any> {
        return PostsNetworkManager.getInstance().getCommentList(postID, pageIndex)
    }

    fun getCommentCount(postID: String?): Single<Any> {
        return PostsNetworkManager.getInstance().getCommentCount(postID)
    }

    /**
     * The arguments are reordered, because getReplies takes postID before commentID.
     */
    fun getCommentReplies(commentID: String?, postID: String?, pageIndex: Int): Single<Any> {
        return PostsNetworkManager.getInstance().getReplies(postID, commentID, pageIndex)
    }

    fun upvoteComment(commentID: String?, postID: String?): Single<Any> {
        return JsonUtils.appendFeedApiCredentials().run {
            set("commentId", commentID)
            set("postId", postID)
            // currentCoordinates is read again for each key, so latitude and longitude each come
            // from the value current at that read.
            LocationManager.currentCoordinates?.let {
                this["location"] = hashMapOf<String, Any?>().apply {
                    LocationManager.currentCoordinates?.let {
                        this.set("latitude", it.latitude)
                    }
                    LocationManager.currentCoordinates?.let {
                        this.set("longitude", it.longitude)
                    }
                }
            }
            PostsNetworkManager.getInstance().upvoteComment(this)
        }
    }

    /**
     * Unlike upvoteComment, no location is sent.
     */
    fun removeUpvoteComment(commentID: String?, postID: String?): Single<Any> {
        return JsonUtils.appendFeedApiCredentials().run {
            set("commentId", commentID)
            set("postId", postID)
            PostsNetworkManager.getInstance().removeUpvoteComment(this)
        }
    }

    /**
     * text, parentId, links and mentions are each added only when non-null or non-empty. Links and
     * mentions are turned into JSON arrays by JsonUtils, and location follows the same rule as
     * upvoteComment.
     */
    fun newComment(postID: String, text: String?, attachments: List<PostLink>, mentions: List<PostMention>, replyID: String? = null): Single<Any>? {
        return JsonUtils.appendFeedApiCredentials().run {
            set("postId", postID)
            text?.let {
                set("text", it)
            }
            replyID?.let {
                set("parentId", it)
            }
            if (attachments.isNotEmpty()) {
                set("links", JsonUtils.createMediaJsonArray(attachments))
            }
            if (mentions.isNotEmpty()) {
                set("mentions", JsonUtils.createMentionsJsonArray(mentions))
            }
            LocationManager.currentCoordinates?.let {
                this["location"] = hashMapOf<String, Any?>().apply {
                    LocationManager.currentCoordinates?.let {
                        put("latitude", it.latitude)
                    }
                    LocationManager.currentCoordinates?.let {
                        put("longitude", it.longitude)
                    }
                }
            }
            PostsNetworkManager.getInstance()?.addComment(this)
        }
    }

    /**
     * The comment's ID goes under "id" here, not "commentId" as in the upvote calls.
     */
    fun removeComment(commentID: String?, postID: String?): Single<Any>? {
        return JsonUtils.appendFeedApiCredentials().run {
            set("id", commentID)
            set("postId", postID)
            PostsNetworkManager.getInstance()?.removeComment(this)
        }
    }
}
