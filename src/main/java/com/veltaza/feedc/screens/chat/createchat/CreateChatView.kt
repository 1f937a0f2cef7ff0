/*
 * Lists the calls CreateChatPresenter makes on its screen: showing full or searched contact lists,
 * asking for a group name, and navigating away.
 */
package com.veltaza.feedc.screens.chat.createchat

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.ChatContactList

interface CreateChatView : BaseView {
    fun showUsers()
    fun showUsers(contacts: ChatContactList)
    fun showSearchedUsers(contacts: ChatContactList)
    fun hideAllUsers()
    fun inputGroupChatName()
    fun closeScreen()
    fun backToInvitedPeople()
    fun openChat(createdChatId: Long)
}
