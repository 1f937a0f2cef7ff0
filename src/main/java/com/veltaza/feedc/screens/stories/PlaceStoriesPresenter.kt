/*
 * Holds one place's story and turns its posts into display data: a duration array, bounds-checked
 * lookups of a post and its first attachment, and the position to open at. placeStory must be set
 * before these calls; while it is null each one acts as on an empty list.
 */
package com.veltaza.feedc.screens.stories

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.PlaceStory
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType

class PlaceStoriesPresenter(context: Context,
                            view: PlaceStoriesView): BasePresenter<PlaceStoriesView>(context, view) {

    var placeStory: PlaceStory? = null
    var current = 0
    /**
     * Adds one duration in milliseconds per post, in list order, so index i matches post i. A post
     * with no attachments, or whose first attachment is not a video, gets 5000; a null story gives
     * an empty array.
     */
    fun getAttachmentsDurations(): LongArray {
        val list = mutableListOf<Long>()
        (placeStory?.posts ?: arrayListOf()).forEach {
            val attachments = it?.mediaAttachments
            if (attachments.isNullOrEmpty()) {
                list.add(5000L)
            } else {
                val attachment = attachments[0]
                val type = attachment?.linkType
                if (type == MediaType.VIDEO.value) {
                    val duration = 0L
                    if (duration < 30) {
                        list.add(duration * 1000)
                    } else {
                        list.add(30000L)
                    }
                } else {
                    list.add(5000L)
                }
            }

        }
        return list.toLongArray()
    }

    fun handleLike() {}
    fun handleDislike() {}

    fun removeVote(wasLiked: Boolean) {

    }

    fun vote(type: String) {

    }

    /**
     * Returns null instead of throwing when the story, its posts or the index is missing; with 3
     * posts, positions 0 to 2 return posts, while 3 or -1 return null.
     */
    fun getPost(position: Int): PostModel? {
        val posts = placeStory?.posts
        return if (posts != null) {
            if (posts.indices.contains(position)) {
                posts[position]
            } else null
        } else null
    }

    /**
     * Only the first attachment counts, as in the duration list.
     */
    fun getPostAttachment(position: Int): PostLink? {
        val post = getPost(position)
        val attachments = post?.mediaAttachments
        return if (attachments.isNullOrEmpty()) null else attachments[0]
    }

    /**
     * Index of the first post whose isViewed is not true, skipping null entries; 0 when there is none
     * or the list is empty.
     */
    fun getFirstNewPostPosition(): Int {
        val posts: List<PostModel?> = placeStory?.posts ?: arrayListOf()
        val firstNewPost = posts.firstOrNull {
            it != null && it.isViewed != true
        } ?: return 0
        return posts.indexOf(firstNewPost)
    }
}
