/*
 * Builds user-relationship requests for the core API. Each method merges device info with core API
 * credentials and adds the target user id under an action-specific key. It then hands the map to
 * the NetworkManager singleton and returns the result without subscribing. Paired actions share a
 * key, so block and unblock, hide and unhide, and follow and unfollow differ only in the endpoint
 * called.
 */
package com.veltaza.feedc.repository

import com.veltaza.feedc.base.BaseRepository
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.parser.JsonUtils

import io.reactivex.Single

object UsersRepository : BaseRepository() {

    /**
     * Shared by blockUser and unblockUser, so both send the id under the same key.
     */
    private fun getBlockRequestBody(userID: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("blocked_user_id", userID)
            }

    /**
     * Because of the safe call, this returns null when NetworkManager.getInstance() yields null.
     */
    fun blockUser(userID: Long?) = getBlockRequestBody(userID).let {
        NetworkManager.getInstance()?.blockUser(it)
    }

    fun unblockUser(userID: Long?) = getBlockRequestBody(userID).let {
        NetworkManager.getInstance()?.unblockUser(it)
    }

    fun reportUser(userID: Long?): Single<Any> {
        val body = JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
            put("report_user_id", userID)
        }
        return NetworkManager.getInstance().reportUser(body)
    }

    fun unHideUserPosts(id: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("hidden_user_id", id)
            }.let { NetworkManager.getInstance()?.unHideUserPosts(it) }

    fun hideUserPosts(id: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("hidden_user_id", id)
            }.let { NetworkManager.getInstance()?.hideUserPosts(it) }

    fun followUser(userID: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("follow_user_id", userID)
            }.let { NetworkManager.getInstance()?.followNewUser(it) }

    fun unfollowUser(userID: Long?) =
            JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).apply {
                put("follow_user_id", userID)
            }.let { NetworkManager.getInstance()?.removeFollowingUser(it) }

    /**
     * type is passed through unchanged, and page_token is added only when non-null.
     */
    fun getFollowList(userID: Long?, type: String, pageToken: String?) =
        JsonUtils.appendCoreApiCredentials(JsonUtils.appendDeviceInfo()).run {
            put("feed_user_id", userID)
            put("type", type)
            pageToken?.let { put("page_token", it) }
            NetworkManager.getInstance().getFollowList(this)
        }
}
