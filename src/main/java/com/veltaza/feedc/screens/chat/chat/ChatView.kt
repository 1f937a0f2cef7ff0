/*
 * Declares what a chat screen offers, on top of AutoCompleteView. That covers input and recording
 * controls, title and online status, message list changes, attachments, audio playback, paging and
 * the accept-chat prompt.
 */
package com.veltaza.feedc.screens.chat.chat

import android.net.Uri
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.autocomplete.AutoCompleteView

interface ChatView : AutoCompleteView {

    /**
     * The trashing animation listener calls this with false after its delay.
     */
    fun showInputView(isClear: Boolean)

    fun showRecordView()

    fun setTitle(title: String?, from: Int)

    fun setSubtitle(status: CharSequence?)

    fun hideSubtitle()

    fun showOnline()

    fun hideOnline()

    fun addMessages(messages: List<Message>, clear: Boolean)
    fun addNewMessage(message: Message?)

    fun updateMessage(mess: Message)

    fun setReadOnly(isReadOnly: Boolean)

    fun hideCreateAttachments(forceHide: Boolean)

    fun openGallery()


    fun openCamera()

    fun showSendButton()

    fun showRecordButton()

    fun hideRecordButton()

    fun clearInput()

    fun scrollDown()

    fun handleChatPhoto(chat: Chat?)

    fun showMessageOptionsForMyMessages(message: Message?)

    /**
     * Despite the parameter name, callers pass elapsed playback in milliseconds. That is the
     * player's current position while playing, or durationSec times 1000 on completion.
     */
    fun notifyAudioPlayingTime(millisUntilFinished: Long, message: Message?)

    fun playAudio(message: Message?)

    /**
     * The completion listener calls this after reporting the final playing time.
     */
    fun stopPlayer()

    /**
     * The options listener calls this only for messages that have an id.
     */
    fun editMessage(message: Message?)

    fun addImage(uri: Uri?)

    fun addVideo(uri: Uri?, isCompressEnable: Boolean)

    fun scrollToNewMessageIfNeed(messageId: Long?)

    fun closeBlockedChat()

    fun hideSendButton()

    fun removeMessage(message: Message)

    fun setIsGroupChat(isGroupChat: Boolean)

    fun addAcceptChatDialog(senderName: String?)

    fun removeAcceptChatDialog()

    /**
     * Stores the token together with the unread count; the pageToken property reads the token
     * back.
     */
    fun setPageToken(pageToken: String?, unreadMessages: Int?)

    val pageToken: String?

    fun showCreateAttachments()

    fun notifyMessageRead(readMessageId: Long)

    fun showAlertError(message: String?)
}
