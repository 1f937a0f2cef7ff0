/*
 * Drives a contact-picking screen for chats. It loads the contact list, runs searches, and then
 * either creates a direct or group chat or invites the picked contacts into an existing chat. Each
 * action builds a BaseRequestObserver and subscribes it to a ChatRepository call, with work on the
 * io scheduler and results delivered on the main thread. The observer is then handed to
 * rememberObserver. The chat id given to getUsers is kept and reused by later searches and
 * invitations, so getUsers should run before them.
 */
package com.veltaza.feedc.screens.chat.createchat

import android.content.Context
import android.text.TextUtils
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.ChatContact
import com.veltaza.feedc.models.ChatContactList
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CreateChatPresenter(context: Context, view: CreateChatView) : BasePresenter<CreateChatView>(context, view) {
    /**
     * Set only by getUsers and null until then; it is passed unchanged to searchForContacts and
     * invitePeople.
     */
    private var chatId: Long? = null

    /**
     * Holds the latest search text, so callbacks from older searches can tell that they are stale.
     */
    private var currentQuery: String = ""

    /**
     * The empty default name is what startChat uses for a one-to-one chat.
     */
    private fun createChat(selectedList: ArrayList<ChatContact>, chatName: String = "") {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let {
                    // The server's chat_id becomes the id of the chat that is opened, and only
                    // then does this screen close.
                    val createdChatId = it.get("chat_id").asLong
                    getView()?.openChat(createdChatId)
                    getView()?.closeScreen()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                showError(error.localizedMessage)
            }
        }

        ChatRepository.createChat(selectedList.map { it.id }, chatName)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
                .let { rememberObserver(observer) }
    }

    fun getUsers(chatId: Long?) {
        this.chatId = chatId

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let {
                    getView()?.hideLoader()
                    // An empty query is sent below, so this parses the full contact list into a
                    // ChatContactList.
                    val contactList = JsonUtils.GSON.fromJson<ChatContactList>(it, object : TypeToken<ChatContactList>() {}.type)
                    getView()?.showUsers(contactList)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                getView()?.hideLoader()
                showError(error.localizedMessage)
            }
        }

        getView()?.showLoader()
        ChatRepository.searchForContacts(chatId, "")
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
                .let { rememberObserver(observer) }
    }

    fun searchUsers(constraint: String) {
        // Set before the request so that an earlier reply can be recognised. Typing "an" then
        // "ann" makes currentQuery "ann", so a late "an" reply fails the check below and is
        // dropped.
        currentQuery = constraint
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let {
                    val contactList = JsonUtils.GSON.fromJson<ChatContactList>(it, object : TypeToken<ChatContactList>() {}.type)
                    // Only show results that belong to the query they were requested for
                    if (!TextUtils.isEmpty(constraint) && constraint == currentQuery && !TextUtils.isEmpty(contactList.searchQuery) && contactList.searchQuery == constraint) {
                        getView()?.hideLoader()
                        getView()?.showSearchedUsers(contactList)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // Errors from stale searches are ignored, which leaves the loader and error
                // display to the latest search.
                if (!TextUtils.isEmpty(constraint) && constraint == currentQuery) {
                    getView()?.hideLoader()
                    showError(error.localizedMessage)
                }
            }
        }

        // Earlier results are cleared first; an empty query then restores the full list without
        // any request.
        getView()?.hideAllUsers()

        if (TextUtils.isEmpty(constraint)) {
            getView()?.showUsers()
            getView()?.hideLoader()
        } else {
            getView()?.showLoader()
            ChatRepository.searchForContacts(chatId, constraint)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
                    .let { rememberObserver(observer) }
        }
    }

    fun startGroupChat(selectedList: ArrayList<ChatContact>, chatName: String) {
        // A group chat needs a name, so an empty name shows an error and no request is sent.
        if (TextUtils.isEmpty(chatName)) {
            getView()?.showError(K.string.editGroupName())
        } else {
            createChat(selectedList, chatName)
        }
    }

    /**
     * An empty selection does nothing. One contact creates a direct chat at once, while more than
     * one asks the view for a group name first.
     */
    fun startChat(selectedList: ArrayList<ChatContact>) {
        if (selectedList.isNotEmpty()) {
            if (selectedList.size == 1) {
                createChat(selectedList)
            } else {
                getView()?.inputGroupChatName()
            }
        }
    }

    fun invitePeople(selectedList: ArrayList<ChatContact>) {
        // With nothing selected the screen just closes and no request is made.
        if (selectedList.isNotEmpty()) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    getView()?.backToInvitedPeople()
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    getView()?.hideLoader()
                    showError(error.localizedMessage)
                }
            }

            getView()?.showLoader()
            ChatRepository.invitePeople(chatId, selectedList)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
                    .let { rememberObserver(observer) }
        } else {
            getView()?.closeScreen()
        }
    }
}
