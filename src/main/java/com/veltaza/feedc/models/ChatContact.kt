package com.veltaza.feedc.models

import com.google.gson.annotations.SerializedName

/**
 * A row of chats/contacts.php. Two contacts are equal when their ids are, so a selection made in
 * the search results is still found in the full list.
 */
class ChatContact {
    @SerializedName("id") var id: Long? = null
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("photo") var photo: String? = null
    @SerializedName("is_online") var isOnline: Int? = 0

    override fun equals(other: Any?): Boolean = other is ChatContact && other.id == id

    override fun hashCode(): Int = id?.hashCode() ?: 0
}
