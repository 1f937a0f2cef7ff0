package com.veltaza.feedc.screens.chat.createchat

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.extensions.getStatusBarHeight
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.ChatContact
import com.veltaza.feedc.models.ChatContactList
import com.veltaza.feedc.screens.chat.createchat.adapter.SelectedUserAdapter
import com.veltaza.feedc.screens.chat.createchat.adapter.UserAdapter
import com.veltaza.feedc.utils.view.SearchView
import kotlinx.android.synthetic.main.fragment_create_chat.*

class CreateChatPopup : BaseBottomSheetFragment<BaseActivity<*>, CreateChatPresenter>(), CreateChatView {

    private var userAdapter: UserAdapter? = null
    private var searchUserAdapter: UserAdapter? = null
    private var selectedUserAdapter: SelectedUserAdapter? = null
    private var chatId: Long = 0

    override fun initTextFieldsRemote() {
        actionBarText?.text = if (chatId == 0L)
            K.string.newMessage()
        else
            K.string.addPeopleInGroup()

        search?.setHint(K.string.search())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing key means a new chat. newInstance omits it for a null id, so chatId stays 0;
        // any nonzero id means people are added to that existing chat.
        chatId = arguments?.getLong(FOR_CHAT_ID_EXTRA, 0) ?: 0

        // The presenter is assigned before super.onViewCreated runs.
        presenter = CreateChatPresenter(context!!, this)
        super.onViewCreated(view, savedInstanceState)
        create?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (chatId != 0L) {
                    // Both branches read userAdapter's selection, not the search adapter's. Picks
                    // made in the search list reach userAdapter through the shared listener.
                    userAdapter?.selectedList?.let {
                        presenter?.invitePeople(it)
                    }
                } else {
                    userAdapter?.selectedList?.let {
                        presenter?.startChat(it)
                    }
                }
            }
        })
        search?.setAfterTextChangedListener(object : SearchView.AfterTextChangedListener {
            override fun doAfterTextChanged(text: String) {
                presenter?.searchUsers(text)
            }
        })
        parentActivity?.let {
            it.setKeyboardListener { isOpen ->
                search?.setKeyboardVisibilityListener(isOpen)
            }
        }
        userAdapter = UserAdapter(context!!)
        searchUserAdapter = UserAdapter(context!!)
        selectedUserAdapter = SelectedUserAdapter(context!!)
        // One listener serves both lists. Every change is mirrored into both lists and the
        // selected strip, so they always show the same selection.
        val listener = object : UserAdapter.UserSelectionListener {
            override fun onUserSelected(user: ChatContact) {
                searchUserAdapter?.selectItem(user)
                userAdapter?.selectItem(user)
                selectedUserAdapter?.addItem(user)
                updateCreateButton(selectedUserAdapter?.itemCount ?: 0)
            }

            override fun onUserDeselected(user: ChatContact) {
                searchUserAdapter?.deselectItem(user)
                userAdapter?.deselectItem(user)
                selectedUserAdapter?.removeItem(user)
                updateCreateButton(selectedUserAdapter?.itemCount ?: 0)
            }
        }
        selectedUserAdapter?.setRemoveItemListener(object : SelectedUserAdapter.RemoveItemListener {
            // The selected strip is not updated here; only the two lists are deselected, and the
            // button follows the strip's count.
            override fun onRemoveItem(user: ChatContact) {
                userAdapter?.deselectItem(user)
                searchUserAdapter?.deselectItem(user)
                updateCreateButton(selectedUserAdapter?.itemCount ?: 0)
            }
        })
        searchUserAdapter?.setUserSelectionListener(listener)
        userAdapter?.setUserSelectionListener(listener)
        userSearchList?.layoutManager = LinearLayoutManager(context)
        userSearchList?.adapter = searchUserAdapter
        userList?.layoutManager = LinearLayoutManager(context)
        userList?.adapter = userAdapter
        selectedUserList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        selectedUserList?.adapter = selectedUserAdapter
        // This runs last so the adapters exist when results arrive.
        presenter?.getUsers(chatId)
    }

    // The count comes from the selected strip. With 0 the button is hidden. In a new chat, 1
    // person gives a direct message and 2 or more give a group. When adding to a chat, the label
    // is the same for any count above 0.
    private fun updateCreateButton(selectedItemCount: Int) {
        when (selectedItemCount) {
            0 ->
                buttonContainer?.gone()
            1 -> {
                if (chatId == 0L) create?.text = K.string.message() else create?.text = K.string.addPeople()
                buttonContainer?.visible()
            }
            else -> {
                if (chatId == 0L) create?.text = K.string.createGroup() else create?.text = K.string.addPeople()
                buttonContainer?.visible()
            }
        }
    }

    private fun showSearchList() {
        userList?.gone()
        userSearchList?.visible()
    }

    override fun showUsers() {
        userList?.visible()
        userSearchList?.gone()
    }

    override fun hideAllUsers() {
        userList?.gone()
        userSearchList?.gone()
    }

    override fun showUsers(contacts: ChatContactList) {
        showUsers()
        userAdapter?.addFirstItems(contacts.contacts)
        userAdapter?.addSecondItems(contacts.users)
    }

    override fun showSearchedUsers(contacts: ChatContactList) {
        showSearchList()
        // Old search results are cleared first. showUsers(contacts) does not clear userAdapter, so
        // repeated calls append.
        searchUserAdapter?.clear(false)
        searchUserAdapter?.addFirstItems(contacts.contacts)
        searchUserAdapter?.addSecondItems(contacts.users)
    }

    override fun openChat(createdChatId: Long) {
        // This throws if the fragment is no longer attached to an activity.
        NavigationManager.getInstance(parentActivity ?: throw NullPointerException()).navigateToChat(createdChatId, null)
    }

    override fun closeScreen() {
        dismiss()
    }

    override fun backToInvitedPeople() {
        if (parentActivity != null) {
            NavigationManager.getInstance(parentActivity ?: throw NullPointerException()).navigateToChatInfo(chatId, true)
        }
    }

    override fun inputGroupChatName() {
        NavigationManager.getInstance(parentActivity ?: throw NullPointerException()).navigateToChatNamePopup(fun(name: String) {
            userAdapter?.selectedList?.let {
                presenter?.startGroupChat(it, name)
            }
        })
    }

    companion object {
        private const val FOR_CHAT_ID_EXTRA = "chat_id"

        fun newInstance(chatId: Long?): CreateChatPopup {
            val fragment = CreateChatPopup()
            // The sheet is as tall as the screen minus the status bar.
            val bundle = fragment.createBundle(popupHeight = getScreenHeight() - App.appContext.resources.getStatusBarHeight())
            if (chatId != null) {
                bundle.putLong(FOR_CHAT_ID_EXTRA, chatId)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutResource() = R.layout.fragment_create_chat
}
