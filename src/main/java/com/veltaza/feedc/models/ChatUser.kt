package com.veltaza.feedc.models

import com.google.gson.annotations.SerializedName

/**
 * A user row of the messenger (chats/get.php and chats/search.php); its id opens a 1:1 chat.
 */
class ChatUser {
    @SerializedName("id") var id: Long? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("photo") var photo: String? = null
}
