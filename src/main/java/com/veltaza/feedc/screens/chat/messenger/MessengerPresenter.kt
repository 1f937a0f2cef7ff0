/*
 * Connects the messenger screen's view to chat requests and to the local Realm cache. Each request
 * method builds a BaseRequestObserver and subscribes it to a ChatRepository stream, with the work
 * on the io scheduler and the callbacks on the main thread, then passes it to rememberObserver.
 * Chat loads go through handleChatsResponse, which decides which sections the view shows. Deletes
 * and favorite removals update the view at once and do not wait for the server. Every view call is
 * null-safe, so a detached view receives nothing.
 */
package com.veltaza.feedc.screens.chat.messenger

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.realm.RealmManager
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.ChatUser
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MessengerPresenter(context: Context, view: MessengerView) : BasePresenter<MessengerView>(context, view) {

    /**
     * Calls onClear before starting, then loads favorites, chats and users from one response.
     * isRefresh is passed to handleChatsResponse so that only a refresh replaces the visible list
     * and the cache.
     */
    fun fetchChats(isRefresh: Boolean) {
        onClear()
        val fetchChatsObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    var chats: List<Chat> = listOf()
                    var users: List<ChatUser> = listOf()
                    var favorites: List<Chat> = listOf()

                    // A key missing from the response leaves its list empty, which
                    // handleChatsResponse treats as nothing to show for that section.
                    if (json.has("chats")) {
                        chats = JsonUtils.GSON.fromJson(json["chats"], object : TypeToken<List<Chat>>() {}.type)
                    }

                    if (json.has("users")) {
                        users = JsonUtils.GSON.fromJson(json["users"], object : TypeToken<List<ChatUser>>() {}.type)
                    }

                    if (json.has("favorites")) {
                        favorites = JsonUtils.GSON.fromJson(json["favorites"], object : TypeToken<List<Chat>>() {}.type)
                    }

                    handleChatsResponse(favorites, chats, users, isRefresh)
                }
            }

            // The loader and the refresh indicator are both hidden here as well, so a failed load
            // leaves no spinner running.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.hideRefreshing()
                view?.showError(error.localizedMessage)
            }

        }

        ChatRepository.fetchChats()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(fetchChatsObserver)

        rememberObserver(fetchChatsObserver)
    }

    /**
     * On a refresh the view is cleared and the fetched chats overwrite the cache before new items
     * are added. If all three lists are empty, only the empty state shows. Otherwise each section
     * is filled or hidden on its own: no favorites and two chats gives hideFavorites, then
     * addChats with both. Users only count toward the empty check and are not passed to the view
     * here.
     */
    fun handleChatsResponse(favorites: List<Chat>, chats: List<Chat>, users: List<ChatUser>, refresh: Boolean) {
        view?.hideLoader()
        view?.hideRefreshing()

        if (refresh) {
            view?.clearChats()
            // Only chats are written to the cache; favorites and users are not saved.
            RealmManager.getInstance(context)?.saveChats(chats)
        }

        if (chats.isEmpty() && favorites.isEmpty() && users.isEmpty()) {
            view?.showEmptyError()
        } else {
            view?.hideError()

            if (!favorites.isEmpty()) {
                view?.addFavorites(favorites)
            } else {
                view?.hideFavorites()
            }

            if (!chats.isEmpty()) {
                view?.addChats(chats)
            } else {
                view?.hideChats()
            }
        }
    }

    /**
     * A null id does nothing. Otherwise the chat leaves both the chat and favorites lists and edit
     * mode ends before the request is sent, so the screen changes even if the server later rejects
     * the delete.
     */
    fun deleteChat(chatId: Long?) {
        if (chatId != null) {
            view?.removeChat(chatId)
            view?.setEditMode(false)
            view?.removeFavorite(chatId)

            val deleteChatObserver = object : BaseRequestObserver() {
                // Cached users, messages and the chat itself are cleared only after the server
                // confirms, so on error the cache keeps the chat.
                override fun onRequestSuccess(json: Any) {
                    RealmManager.getInstance(context)?.removeUsersFromChat(chatId)
                    RealmManager.getInstance(context)?.clearMessagesFromChat(chatId)
                    RealmManager.getInstance(context)?.removeChat(chatId)
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {}

            }

            ChatRepository.deleteChat(chatId)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(deleteChatObserver)

            rememberObserver(deleteChatObserver)
        }
    }

    /**
     * Returns a new empty list when no RealmManager is available. Otherwise each cached chat gets
     * its users attached by a separate lookup on its id.
     */
    fun getCachedChats(): List<Chat> {
        val chats = RealmManager.getInstance(context)?.chats ?: ArrayList()
        for(chat in chats) {
            chat.users = RealmManager.getInstance(context)?.getUsersFromChat(chat.id)
        }
        return chats
    }

    /**
     * Each call runs onClear first. The response echoes the query text, so replies to earlier
     * queries can be told apart from the current one.
     */
    fun searchChats(text: String) {
        onClear()

        val searchChatsObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only handle results that belong to the current query
                if (json is JsonObject && json.has("text") && text == json["text"].asString) {
                    // A missing or non-array users field leaves the previous results on screen.
                    if (json.has("users") && json["users"].isJsonArray) {
                        val users: List<ChatUser> = JsonUtils.GSON.fromJson(json["users"].asJsonArray, object : TypeToken<List<ChatUser>>() {}.type)
                        handleSearchResults(users)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }

        }

        ChatRepository.searchChats(text)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(searchChatsObserver)

        rememberObserver(searchChatsObserver)
    }

    /**
     * Clearing first makes each result set replace the last one instead of adding to it.
     */
    fun handleSearchResults(users: List<ChatUser>) {
        view?.clearSearchResults()
        view?.addSearchResults(users)
    }

    /**
     * Creates a chat with the single given user id. On success, search mode ends, the list is
     * reloaded as a refresh 500 ms later, and the new chat opens right away using the returned
     * chat_id, marked as coming from contacts.
     */
    fun createChat(id: Long?) {
        val createChatObserver = object : BaseRequestObserver() {
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }

            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    cancelSearchMode()

                    Handler().postDelayed({
                        fetchChats(true)
                    }, 500)

                    val chatId = json["chat_id"].asLong
                    navigateToChat(chatId, false, ChatFragment.FROM_CONTACTS)
                }
            }
        }

        ChatRepository.createChat(listOf(id))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(createChatObserver)

        rememberObserver(createChatObserver)
    }

    fun navigateToChat(chatId: Long?, online: Boolean, from: String?) {
        view?.openChat(chatId, online, from)
    }

    fun cancelSearchMode() {
        view?.cancelSearchMode()
    }

    fun hideChats() {
        view?.hideChats()
    }

    /**
     * When chatId is null, the view is told that muting finished for id 0.
     */
    fun muteChat(chatId: Long?, mute: Boolean) {
        val muteChatObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(response: Any) {
                view?.onMuteComplete(chatId ?: 0)
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }

        ChatRepository.changeMuteMode(chatId, mute)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(muteChatObserver)

        rememberObserver(muteChatObserver)
    }

    fun hideFavorites() {
        view?.hideFavorites()
    }

    /**
     * On failure only an error is shown; the favorite has already been removed from the view by
     * then.
     */
    fun removeFavoriteChat(id: Long?) {
        if (id != null) {
            val removeFavoriteChatObserver = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {}
                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.showError(error.localizedMessage)
                }
            }

            ChatRepository.removeFavoriteChat(id)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(removeFavoriteChatObserver)

            rememberObserver(removeFavoriteChatObserver)

            // This runs right after the request is sent, not after it completes. Edit mode is then
            // left after the animation_time resource in milliseconds, or with no delay when
            // context is null.
            view?.removeFavorite(id)

            // Leave edit mode once the removal animation has finished
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                view?.setEditMode(false)
            }, context?.resources?.getInteger(R.integer.animation_time)?.toLong() ?: 0)
        }
    }

    fun navigateToChatInfo(id: Long?) {
        view?.navigateToChatInfo(id)
    }

}
