/*
 * Gson model of a chat; RealmManager.toChat rebuilds one from the store with only id, title,
 * photo, type, unread count, last activity, last message id and read-only set.
 */
package com.veltaza.feedc.models

import com.google.gson.annotations.SerializedName

/**
 * A chat as chats/get.php, chats/chat.php and chats/chat_info.php return it. Flags are 0/1 ints;
 * isOnline is set locally from the socket.
 */
class Chat {
    @SerializedName("id") var id: Long? = null
    @SerializedName("type") var type: String? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("photo") var photo: String? = null
    @SerializedName("users") var users: List<UserModel>? = null
    @SerializedName("messages") var messages: List<Message>? = null
    @SerializedName("messages_users") var messagesUsers: List<UserModel>? = null
    @SerializedName("page_token") var pageToken: String? = null
    /**
     * These defaults hold when a key is absent, since Gson builds the object through its
     * no-argument constructor; an explicit JSON null still gives null.
     */
    @SerializedName("has_more") var hasMore: Int? = 0
    @SerializedName("is_read_only") var isReadOnly: Int? = 0
    @SerializedName("should_accept") var isShouldAccept: Int? = 0
    @SerializedName("is_blocked") var isBlocked: Int? = 0
    @SerializedName("mute") var mute: Int? = 0
    @SerializedName("share_read_receipts") var isShareReadReceipts: Int? = 0
    @SerializedName("share_online_status") var isShareOnlineStatus: Int? = 0
    @SerializedName("anyone_can_invite") var allowAddPeople: Int? = 0
    @SerializedName("owner_id") var ownerId: Long? = null
    @SerializedName("last_active") var lastActivity: Long? = null
    @SerializedName("last_message_id") var lastMessageId: Long? = null
    @SerializedName("unread_messages_count") var unreadMessagesCount: Int? = 0
    @Transient var isOnline: Boolean = false
}
