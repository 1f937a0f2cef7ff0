/*
 * Lists what the messenger presenter may ask its screen to do: fill, clear or hide the chat,
 * favorites and search sections, switch edit and search modes, and open a chat or its details.
 */
package com.veltaza.feedc.screens.chat.messenger

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.ChatUser
import com.veltaza.feedc.models.Message

interface MessengerView : BaseView {

    fun getChat(chatID: Long?): Chat?

    fun addChats(chats: List<Chat>)

    fun addChat(chat: Chat)

    fun clearChats()

    fun showFavorites()

    fun showChats()

    fun hideError()

    fun showEmptyError()

    fun hideRefreshing()

    fun setEditMode(isEdit: Boolean)

    /**
     * removeChat and removeFavorite take a non-null id; the presenter checks for null before
     * calling them.
     */
    fun removeChat(chatId: Long)

    fun clearSearchResults()

    fun addSearchResults(users: List<ChatUser>)

    fun showSearchMode()

    fun openChat(chatId: Long?, online: Boolean?, from: String?)

    fun cancelSearchMode()

    fun hideChats()

    fun onMuteComplete(chatId: Long)

    fun addFavorites(favorites: List<Chat>)

    fun hideFavorites()

    fun removeFavorite(chatId: Long)

    fun showContent()

    fun navigateToChatInfo(id: Long?)

    fun incrementMessageCounter(mess: Message): Boolean?

}
