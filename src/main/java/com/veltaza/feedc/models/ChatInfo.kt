/*
 * Gson model of a chat's info reply: the chat, its users and its media attachments.
 */
package com.veltaza.feedc.models

import com.google.gson.annotations.SerializedName

class ChatInfo {
    @SerializedName("chat") var chat: Chat? = null
    @SerializedName("users") var users: List<UserModel>? = null
    @SerializedName("media") var mediaList: List<Attachment>? = null
}
