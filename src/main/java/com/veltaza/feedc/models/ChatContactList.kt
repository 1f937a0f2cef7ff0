package com.veltaza.feedc.models

import com.google.gson.annotations.SerializedName

/**
 * The reply of chats/contacts.php; searchQuery echoes the query the list belongs to.
 */
class ChatContactList {
    @SerializedName("search_query") var searchQuery: String? = null
    @SerializedName("contacts") var contacts: List<ChatContact> = ArrayList()
    @SerializedName("users") var users: List<ChatContact> = ArrayList()
}
