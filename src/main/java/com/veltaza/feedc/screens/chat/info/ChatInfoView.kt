/*
 * Lists the calls the chat info screen accepts: showing or hiding its content by role and chat
 * type, filling in header, member and setting values, navigating to a user feed, to adding people
 * or to shared media, and reacting to a removed member, to leaving the chat or to a changed chat
 * photo.
 */
package com.veltaza.feedc.screens.chat.info

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.UserModel

interface ChatInfoView: BaseView {

    fun showContent(owner: Boolean, groupChat: Boolean, allowAddPeople: Boolean)
    fun hideContent()

    fun setEditMode(isEditMode: Boolean)
    fun setTitle(fullName: String?)
    fun setSubtitle(subtitle: String?, colorResId: Int)
    fun requstEditPhoto()
    fun setOwnerId(ownerId: Long?)
    fun setUsers(users: List<UserModel>)
    fun setMute(isMute: Boolean)
    fun setBlock(isBlocked: Boolean)
    fun setOnlineStatus(isShareOnlineStatus: Boolean)
    fun setReadReceipts(isShareReadReceipts: Boolean)

    fun navigateToUserFeed(userId: Long?)
    fun navigateToAddPeople(chatId: Long?)
    fun navigateToSharedMedia(media: List<Attachment>)

    fun removeUser(userId: Long?)
    fun leaveChat()
    fun handleChatPhoto(type: String?, photo: String?, users:List<UserModel>?)
}
