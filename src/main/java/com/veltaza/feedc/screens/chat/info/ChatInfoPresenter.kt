/*
 * Presenter for a chat's details screen. getInfo loads the chat from ChatRepository, and
 * handleChatInfo caches the chat, users and media and pushes them to the view. Toggles, renaming
 * and avatar upload then send single-field updateChatInfo calls, and block, report, remove, leave
 * and delete act on the cached users or chatID. Every request subscribes on the io scheduler and
 * observes on the main thread, so the view is only touched from the main thread. Methods that use
 * chatID!! or the cached users depend on getInfo having run first.
 */
package com.veltaza.feedc.screens.chat.info

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.membersLingvo
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.ChatInfo
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.CompletionImageListener
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.network.uploading.FirebaseStorageManager
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.utils.DateUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChatInfoPresenter(context: Context, chatInfoView: ChatInfoView) :
    BasePresenter<ChatInfoView>(
        context,
        chatInfoView
    ) {
    private val interactor = ChatRepository
    private val usersRepository = UsersRepository
    /**
     * Both lists start empty and are replaced wholesale by handleChatInfo, never appended to.
     */
    var media: List<Attachment> = ArrayList()
    var users: List<UserModel> = ArrayList()
    /**
     * Set only by getInfo. Update, delete and avatar calls dereference it with !!, so they throw
     * if they run before getInfo.
     */
    var chatID: Long? = null
    var chat: Chat? = null
    var devicePhotoUri: Uri? = null
    /**
     * Remote URL of the last uploaded avatar, kept apart from devicePhotoUri, which is the local
     * file being uploaded.
     */
    var photo: String? = null

    fun getInfo(chatId: Long) {
        this.chatID = chatId

        // The loader is hidden only inside the JsonObject branch or on error; any other success
        // payload leaves the view untouched.
        val requestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(jsonObject: Any) {
                val result = (jsonObject as? JsonObject)

                result?.let {
                    getView()?.hideLoader()
                    val chatInfo = JsonUtils.GSON.fromJson(result, ChatInfo::class.java)
                    handleChatInfo(chatInfo)
                }
            }

            override fun onRequestError(throwable: Throwable, code: Int?, errorField: String?) {
                getView()?.hideLoader()
                getView()?.showError(throwable.localizedMessage)
            }

        }

        interactor.getChatInfo(chatId)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(requestObserver)
        rememberObserver(requestObserver)
    }

    /**
     * A null chatInfo leaves chat null and both lists empty, and turns every switch off. Server
     * flags are ints, and only the value 1 counts as on.
     */
    fun handleChatInfo(chatInfo: ChatInfo?) {
        chat = chatInfo?.chat
        users = chatInfo?.users ?: ArrayList()
        media = chatInfo?.mediaList ?: ArrayList()
        getView()?.setOnlineStatus(chatInfo?.chat?.isShareOnlineStatus == 1)
        getView()?.setReadReceipts(chatInfo?.chat?.isShareReadReceipts == 1)
        getView()?.setMute(chatInfo?.chat?.mute == 1)
        setBlock(chat?.isBlocked == 1)
        // ownerId is read through a plain let, so it can be null here. The it != null check keeps
        // a null owner from matching a null current user id.
        if (context != null) chatInfo?.chat?.ownerId.let { showContent(it == SharedPreferenceManager.getUserId() && it != null, chat?.type == "group", chat?.allowAddPeople == 1) }
        getView()?.setUsers(chatInfo?.users ?: ArrayList())
        getView()?.handleChatPhoto(chatInfo?.chat?.type, chatInfo?.chat?.photo, chatInfo?.users)
        getView()?.setOwnerId(chatInfo?.chat?.ownerId)
        getView()?.setTitle(chatInfo?.chat?.name)
        // Runs last because it reads the users field assigned above.
        generateSubtitle()
    }

    // Group chats show the online count or the latest activity; private chats show the other user's last activity
    private fun generateSubtitle() {
        // Example: if 3 of 4 participants are online in a group, the subtitle becomes "3", then
        // membersLingvo(3), then the online label.
        val participants = users.filter { userModel -> userModel.id != SharedPreferenceManager.getUserId() }
        var subtitle = ""
        if (chat?.type == "group") {
            val usersOnline = participants.filter { userModel -> userModel.isOnline == 1 }
            if (usersOnline.size > 0) subtitle = usersOnline.size.toString() + " " + usersOnline.size.membersLingvo() + " " + K.string.online()
            else {
                // With nobody online, the most recent lastActivity among the participants is used.
                // No participants or a null value falls back to 0, which is scaled by 1000 before
                // formatting.
                subtitle = participants.sortedByDescending { it.lastActivity }.firstOrNull()?.lastActivity.let { DateUtils.getLastSeenString((it ?: 0) * 1000) }
            }
        } else {
            // For a non-group chat, the first user other than the current one is treated as the
            // other side. That user's lastActivity, or 0, is scaled by 1000 in the same way.
            val lastActivity = participants.firstOrNull()?.lastActivity ?: 0
            subtitle = DateUtils.getLastSeenString(lastActivity * 1000)
        }

        getView()?.setSubtitle(subtitle, R.color.textNotActive)
    }

    fun setBlock(block: Boolean) {
        getView()?.setBlock(block)
    }

    fun showContent(me: Boolean, group: Boolean, allowAddPeople: Boolean) {
        getView()?.showContent(me, group, allowAddPeople)
    }

    fun handleBlockClick() {
        // The success handler reads isBlocked again when the response arrives and flips it. Only
        // the block direction sends an analytics event.
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(jsonObject: Any) {
                if (jsonObject is JsonObject) {
                    if (chat?.isBlocked != 1) {
                        chat?.isBlocked = 1
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Blocked a user", "Chat Details", null)
                    } else chat?.isBlocked = 0
                    setBlock(chat?.isBlocked == 1)


                }
            }

            override fun onRequestError(throwable: Throwable, code: Int?, errorField: String?) {
                getView()?.showError(throwable.localizedMessage)
            }
        }
        // The current local flag decides between the block and unblock endpoints. Without a friend
        // user, no request is sent, but the observer is still remembered.
        if (chat?.isBlocked != 1) {
            getFriendUser()?.id?.let {
                usersRepository.blockUser(it)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribe(observer)
            }
        } else {
            getFriendUser()?.id?.let {
                usersRepository.unblockUser(it)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribe(observer)
            }
        }
        rememberObserver(observer)
    }

    // First chat member other than the current user
    fun getFriendUser() = users.firstOrNull { it.id != SharedPreferenceManager.getUserId()  }

    fun reportUser() {
        getFriendUser()?.id?.let {
            // This subscription uses lambdas and is not passed to rememberObserver, unlike the
            // other requests.
            usersRepository.reportUser(it)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe({
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Reported a user", "Chat Details", null)
                    }, { error -> getView()?.showError(error.localizedMessage) })
        }
    }

    // A revert's setChecked fires the switch's listener again; this keeps that echo from the server.
    private var reverting = false

    // A failed or rejected update runs revert, then shows the error.
    private fun updateObserver(revert: () -> Unit) = object : BaseRequestObserver() {
        override fun onRequestSuccess(json: Any) {}

        override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
            reverting = true
            revert()
            reverting = false
            getView()?.showError(error.localizedMessage)
        }
    }

    fun allowOtherAddPeople(allow: Boolean) {
        if (reverting) return
        // The arguments to updateChatInfo are the chat id, then name, photo, read receipts, online
        // status, mute and allow-add. Each caller fills one slot and passes null for the others.
        interactor.updateChatInfo(chatID!!, null, null, null, null, null, allow)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(updateObserver {
                    // The revert recomputes the owner and group flags from the cached chat and
                    // restores the opposite of the requested allow value.
                    showContent(chat?.ownerId == SharedPreferenceManager.getUserId() && chat?.ownerId != null, chat?.type == "group", !allow)
                })
    }

    fun mute(mute: Boolean) {
        if (reverting) return
        // The switch already shows the new value when this runs. Only failure touches the view,
        // setting it back to !mute.
        interactor.updateChatInfo(chatID!!, null, null, null, null, mute, null)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(updateObserver { getView()?.setMute(!mute) })
    }

    fun readRecepts(readReceipts: Boolean) {
        if (reverting) return
        interactor.updateChatInfo(chatID!!, null, null, readReceipts, null, null, null)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(updateObserver { getView()?.setReadReceipts(!readReceipts) })
    }

    fun shareOnlineStatus(shareOnlineStatus: Boolean) {
        if (reverting) return
        interactor.updateChatInfo(chatID!!, null, null, null, shareOnlineStatus, null, null)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(updateObserver { getView()?.setOnlineStatus(!shareOnlineStatus) })
    }

    /**
     * The view drops the user right away, before the server answers. A failure only shows an error
     * and does not put the user back.
     */
    fun removeUser(userId: Long?) {
        val requestObserver = object : BaseRequestObserver() {

            override fun onRequestSuccess(jsonObject: Any) {
                // Removing someone else ends here. Only removing the current user closes the
                // screen.
                if (userId != null && userId == SharedPreferenceManager.getUserId()) leaveChatView()
            }

            override fun onRequestError(throwable: Throwable, code: Int?, errorField: String?) {
                getView()?.showError(throwable.localizedMessage)
            }
        }

        // chatID is passed here as a nullable value, not with !!.
        interactor.removeUserFromChat(chatID, userId)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(requestObserver)
        rememberObserver(requestObserver)
        getView()?.removeUser(userId)
    }

    fun leave() {
        // Leaving is removing the current user, so the screen closes only once the server confirms
        // it.
        removeUser(SharedPreferenceManager.getUserId())
    }

    fun leaveChatView() {
        getView()?.leaveChat()
    }

    fun deleteGroup() {
        val requestObserver = object : BaseRequestObserver() {

            override fun onRequestSuccess(jsonObject: Any) {
                // The screen closes only on success. On error the user stays in the chat and sees
                // the message.
                leaveChatView()
            }

            override fun onRequestError(throwable: Throwable, code: Int?, errorField: String?) {
                getView()?.showError(throwable.localizedMessage)
            }
        }

        interactor.deleteGroupChat(chatID!!)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(requestObserver)
        rememberObserver(requestObserver)
    }

    fun sharedMediaClicked() {
        getView()?.navigateToSharedMedia(media)
    }

    fun setEditMode(mode: Boolean) {
        getView()?.setEditMode(mode)
        // In edit mode the subtitle becomes the edit prompt in the primary colour. Leaving edit
        // mode rebuilds the normal subtitle from the cached users.
        if (mode) getView()?.setSubtitle(K.string.editGroupName(), R.color.primary) else generateSubtitle()
    }

    /**
     * A null uri only clears devicePhotoUri and starts no upload.
     */
    fun setCurrentPhotoUri(uri: Uri?) {
        this.devicePhotoUri = uri
        uri?.let {
            getView()?.showLoader()
            FirebaseStorageManager.uploadChatAvatar(devicePhotoUri, object : CompletionImageListener {
                override fun onSuccess(downLoadUri: Uri?) {
                    // The avatar is shown as soon as the upload finishes. The server update that
                    // follows only reports errors and has nothing to revert.
                    photo = downLoadUri.toString()
                    devicePhotoUri = null
                    handleChatPhoto(chat?.type, photo, users)
                    // Passing the remote URL in the photo slot saves the uploaded avatar to the
                    // chat.
                    interactor.updateChatInfo(chatID!!, null, photo, null, null, null, null)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribe(updateObserver {})
                }

                override fun onError(error: String?) {
                    getView()?.hideLoader()
                    error?.let { getView()?.showError(it) }
                }
            })
        }
    }

    fun setChatName(chatName: String?) {
        // A null or empty name is ignored, and edit mode stays on.
        if (!TextUtils.isEmpty(chatName)) {
            interactor.updateChatInfo(chatID!!, chatName, null, null, null, null, null)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(updateObserver {})
            // The title changes and edit mode ends without waiting for the server. A rejected
            // rename shows an error but keeps the new title.
            getView()?.setTitle(chatName)
            setEditMode(false)
        }
    }

    fun invitePeople() {
        // Passes the cached chat's id, which is null until chat info has loaded.
        getView()?.navigateToAddPeople(chat?.id)
    }

    fun handleChatPhoto(chatType: String?, photo: String?, users: List<UserModel>) {
        getView()?.handleChatPhoto(chatType, photo, users)
        // Every photo refresh also leaves edit mode, which resets the subtitle.
        setEditMode(false)
    }
}
