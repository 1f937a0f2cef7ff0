/*
 * A fragment implementing MessengerView, created with a MessengerPresenter that is handed this
 * fragment, so the view methods below change the screen. The chats live only in the two
 * ChatsAdapter instances (favourites and recent), and search results live in UsersAdapter. getChat
 * looks up a Chat object in those lists, so mute and avatar changes edit it in place and then
 * redraw. Search mode swaps the content view for the result list, and cancelSearchMode swaps them
 * back. EventBus registration, made last in onViewCreated, is undone first in onDestroyView,
 * before the adapters are dropped.
 */
package com.veltaza.feedc.screens.chat.messenger

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.ChangeChatAvatarEvent
import com.veltaza.feedc.eventbus.NewMessagesEvent
import com.veltaza.feedc.eventbus.OnlineEvent
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.ChatUser
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.screens.chat.messenger.adapter.FavoriteChatHolder
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.view.SearchView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The Chats page of the inbox: favourite chats in a row at the top, the recent chats below, and a
 * search for people to chat with. Cached chats show at once; the list is then fetched again
 * whenever the page shows, and kept current from the socket (new messages raise a chat's unread
 * count and move it to the top, online changes redraw the online marks). Long-pressing a
 * favourite lets the favourites be removed; long-pressing a chat offers details, mute and delete.
 */
class MessengerFragment : BaseFragment<BaseActivity<*>, MessengerPresenter>(), MessengerView {

    /**
     * Set in initLists and nulled in onDestroyView; every use goes through ?., so calls made after
     * the view is gone do nothing.
     */
    private var favoritesAdapter: ChatsAdapter? = null
    private var chatsAdapter: ChatsAdapter? = null
    private var usersAdapter: UsersAdapter? = null

    companion object {
        fun newInstance(): MessengerFragment = MessengerFragment()
    }

    override fun getLayoutResource(): Int = R.layout.fragment_messenger

    override fun initTextFieldsRemote() {
        view?.findViewById<SearchView>(R.id.messenger_search)?.setHint(K.string.search())
        view?.findViewById<TextView>(R.id.messenger_empty)?.text = K.string.newMessage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Made before super.onViewCreated runs; with no context it stays null, and every
        // presenter?. call on this page is then skipped.
        presenter = context?.let { MessengerPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        initLists(view)

        view.findViewById<SwipeRefreshLayout>(R.id.messenger_refresher)?.setOnRefreshListener { presenter?.fetchChats(true) }
        view.findViewById<ImageView>(R.id.messenger_new_chat)?.setOnClickListener { navigateToCreateChat() }
        view.findViewById<TextView>(R.id.messenger_empty)?.setOnClickListener { navigateToCreateChat() }
        view.findViewById<SearchView>(R.id.messenger_search)?.let { search ->
            search.setAfterTextChangedListener(object : SearchView.AfterTextChangedListener {
                // A blank text (empty or only spaces) leaves search mode. Any other text first
                // shows the result list and then asks for matches, once per change of the text.
                override fun doAfterTextChanged(text: String) {
                    if (text.isBlank()) {
                        presenter?.cancelSearchMode()
                    } else {
                        showSearchMode()
                        presenter?.searchChats(text)
                    }
                }
            })
            search.setCancelationListener(object : SearchView.CancelationListener {
                override fun onCancelClicked() {
                    presenter?.cancelSearchMode()
                }
            })
        }
        // Passes each keyboard open or close on to the search field.
        parentActivity?.setKeyboardListener { isOpen ->
            view.findViewById<SearchView>(R.id.messenger_search)?.setKeyboardVisibilityListener(isOpen)
        }

        // Cached chats first, then the server's.
        presenter?.getCachedChats()?.takeIf { it.isNotEmpty() }?.let {
            // takeIf turns an empty cache into null, so addChats and showContent run only when
            // something was cached.
            addChats(it)
            showContent()
        }
        presenter?.fetchChats(true)
        // Registered after initLists, so the MAIN-thread handlers always find adapters until
        // onDestroyView unregisters and nulls them.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        // Unregistering comes before the adapters are nulled, so no event handler runs against
        // null adapters.
        EventBus.getDefault().unregister(this)
        favoritesAdapter = null
        chatsAdapter = null
        usersAdapter = null
        super.onDestroyView()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        // Each time the page becomes visible the list is fetched again, on top of the fetch made
        // in onViewCreated.
        presenter?.fetchChats(true)
    }

    private fun initLists(view: View) {
        // Both chat lists use ChatsAdapter. The true flag makes this one the favourites list,
        // where a long press starts edit mode instead of showing chat options.
        favoritesAdapter = ChatsAdapter(R.layout.item_favorite_chat, true)
        view.findViewById<RecyclerView>(R.id.messenger_favorites)?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = favoritesAdapter
        }
        chatsAdapter = ChatsAdapter(R.layout.item_messenger_chat, false)
        view.findViewById<RecyclerView>(R.id.messenger_chats)?.apply {
            layoutManager = LinearLayoutManager(context)
            // Nested scrolling is off, so this list does not scroll on its own inside its parent.
            isNestedScrollingEnabled = false
            adapter = chatsAdapter
        }
        usersAdapter = UsersAdapter()
        view.findViewById<RecyclerView>(R.id.messenger_search_results)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = usersAdapter
        }
        // A tap beside the favourites ends their edit mode.
        view.findViewById<View>(R.id.messenger_content)?.setOnClickListener { setEditMode(false) }
    }

    private fun navigateToCreateChat() {
        parentActivity?.let { NavigationManager.getInstance(it).navigateToCreateChat(null) }
    }

    private fun showChatOptions(chat: Chat) {
        // The labels are matched by value in the when below. If two labels were equal, only the
        // first matching branch would run.
        val details = K.string.details()
        val mute = K.string.mute()
        val delete = K.string.delete()
        DialogsManager.showOptionsBottomSheet(parentActivity, arrayOf(details, mute, delete), onOptionClicked = object : OptionClickListener {
            override fun onOptionBottomSheetClicked(option: String) {
                when (option) {
                    details -> presenter?.navigateToChatInfo(chat.id)
                    // A chat.mute of 1 means muted, so the request asks for the other state.
                    // onMuteComplete flips the local flag afterwards.
                    mute -> presenter?.muteChat(chat.id, chat.mute != 1)
                    delete -> presenter?.deleteChat(chat.id)
                }
            }
        })
    }

    // region MessengerView

    override fun getChat(chatID: Long?): Chat? {
        // The recent list is searched first, so a chat shown in both lists comes from there. Null
        // comes back when the chat is in neither list.
        return chatsAdapter?.chats?.firstOrNull { it.id == chatID } ?: favoritesAdapter?.chats?.firstOrNull { it.id == chatID }
    }

    override fun addChats(chats: List<Chat>) {
        // Appends after what is already listed; clearing the lists is left to clearChats.
        chatsAdapter?.addAll(chats)
        showChats()
    }

    override fun addChat(chat: Chat) {
        // Removing by id before inserting at 0 keeps each chat in the list once: for [A, B, C],
        // addChat(C) gives [C, A, B].
        chatsAdapter?.remove(chat.id)
        chatsAdapter?.add(0, chat)
        showChats()
    }

    override fun clearChats() {
        // Empties both chat lists; search results are left as they are.
        chatsAdapter?.clear()
        favoritesAdapter?.clear()
    }

    override fun showFavorites() {
        view?.findViewById<RecyclerView>(R.id.messenger_favorites)?.visible()
    }

    override fun hideFavorites() {
        view?.findViewById<RecyclerView>(R.id.messenger_favorites)?.gone()
    }

    override fun showChats() {
        view?.findViewById<RecyclerView>(R.id.messenger_chats)?.visible()
    }

    override fun hideChats() {
        view?.findViewById<RecyclerView>(R.id.messenger_chats)?.gone()
    }

    override fun hideError() {
        view?.findViewById<TextView>(R.id.messenger_empty)?.gone()
    }

    override fun showEmptyError() {
        // Both lists are hidden first, so the empty message never shows beside stale rows.
        hideFavorites()
        hideChats()
        view?.findViewById<TextView>(R.id.messenger_empty)?.visible()
    }

    override fun hideRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.messenger_refresher)?.isRefreshing = false
    }

    override fun setEditMode(isEdit: Boolean) {
        // Only the favourites adapter gets the flag. Its binding passes isFavorites && isEditMode,
        // so recent rows would ignore the flag anyway.
        favoritesAdapter?.isEditMode = isEdit
    }

    override fun removeChat(chatId: Long) {
        // Only the recent list loses the chat; favourites are changed through removeFavorite.
        chatsAdapter?.remove(chatId)
    }

    override fun clearSearchResults() {
        usersAdapter?.clear()
    }

    override fun addSearchResults(users: List<ChatUser>) {
        usersAdapter?.addAll(users)
    }

    override fun showSearchMode() {
        view?.findViewById<View>(R.id.messenger_content)?.gone()
        view?.findViewById<RecyclerView>(R.id.messenger_search_results)?.visible()
    }

    override fun cancelSearchMode() {
        // Results are emptied before the list is hidden, so a later search starts from an empty
        // list.
        usersAdapter?.clear()
        view?.findViewById<RecyclerView>(R.id.messenger_search_results)?.gone()
        view?.findViewById<View>(R.id.messenger_content)?.visible()
        view?.findViewById<SearchView>(R.id.messenger_search)?.let {
            // An already empty field is left alone, so its text is not set again for nothing.
            if (!it.text.isNullOrEmpty()) it.setText("")
        }
    }

    override fun openChat(chatId: Long?, online: Boolean?, from: String?) {
        // A null id ends the call without navigating.
        chatId ?: return
        parentActivity?.let { NavigationManager.getInstance(it).navigateToChat(chatId, from) }
    }

    /**
     * Flips the chat's mute flag now that the server has done so.
     */
    override fun onMuteComplete(chatId: Long) {
        // Changes only the Chat object found by getChat and does not redraw. Any value other than
        // 1 becomes 1: a null mute becomes 1, and 1 becomes 0.
        getChat(chatId)?.let { it.mute = if (it.mute == 1) 0 else 1 }
    }

    override fun addFavorites(favorites: List<Chat>) {
        favoritesAdapter?.addAll(favorites)
        showFavorites()
    }

    override fun removeFavorite(chatId: Long) {
        favoritesAdapter?.remove(chatId)
        // The favourites row is hidden only when its last chat is gone. With a null adapter the
        // comparison is false, so nothing is hidden.
        if (favoritesAdapter?.itemCount == 0) hideFavorites()
    }

    override fun showContent() {
        // Hides the loader before showing the lists, so the two are never shown together.
        hideLoader()
        view?.findViewById<View>(R.id.messenger_content)?.visible()
    }

    override fun navigateToChatInfo(id: Long?) {
        id ?: return
        parentActivity?.let { NavigationManager.getInstance(it).navigateToChatInfo(id, false) }
    }

    /**
     * Counts a new message in its chat and moves the chat to the top. False when the chat is not
     * in the list.
     */
    override fun incrementMessageCounter(mess: Message): Boolean? {
        // Only the recent list is searched, so a message for a chat that is only a favourite
        // returns false. The user's own messages (userID equal to the stored user id) move the
        // chat up without counting as unread. An unread count of null becomes 1.
        val chat = chatsAdapter?.chats?.firstOrNull { it.id == mess.chatID } ?: return false
        if (mess.userID != SharedPreferenceManager.userId) {
            chat.unreadMessagesCount = (chat.unreadMessagesCount ?: 0) + 1
        }
        // addChat removes the chat and inserts it again at position 0.
        addChat(chat)
        return true
    }

    // endregion

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessagesReceived(event: NewMessagesEvent) {
        // A message of a chat not in the list means a new chat: the list is fetched again.
        if (event.messages.any { incrementMessageCounter(it) != true }) presenter?.fetchChats(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onlineEvent(event: OnlineEvent) {
        // The event's content is not read; both lists are redrawn in full.
        favoritesAdapter?.notifyDataSetChanged()
        chatsAdapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatAvatarChanged(event: ChangeChatAvatarEvent) {
        // The new photo is set on the one Chat that getChat returns, then both lists redraw.
        getChat(event.chatID)?.photo = event.avatarURL
        favoritesAdapter?.notifyDataSetChanged()
        chatsAdapter?.notifyDataSetChanged()
    }

    /**
     * Chats drawn by FavoriteChatHolder, as favourites (shaking with remove buttons in edit mode)
     * or as rows of the recent list.
     */
    private inner class ChatsAdapter(private val itemLayout: Int, private val isFavorites: Boolean) :
        HoldersAdapter<BaseViewHolder>(requireContext()) {

        /**
         * The adapter's data, which getChat, removeChat and incrementMessageCounter read and
         * change directly.
         */
        val chats = mutableListOf<Chat>()

        var isEditMode = false
            set(value) {
                field = value
                // Every visible row is rebound, so the edit state changes on all favourites at
                // once.
                notifyDataSetChanged()
            }

        fun addAll(newChats: List<Chat>) {
            // The insert range starts at the old size: with 3 chats listed, adding 2 notifies the
            // range starting at 3 with count 2.
            val start = chats.size
            chats.addAll(newChats)
            notifyItemRangeInserted(start, newChats.size)
        }

        fun add(position: Int, chat: Chat) {
            chats.add(position, chat)
            notifyItemInserted(position)
        }

        fun remove(chatId: Long?) {
            // An id that is not listed gives -1, and nothing happens.
            val index = chats.indexOfFirst { it.id == chatId }
            if (index >= 0) {
                chats.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        fun clear() {
            chats.clear()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = chats.size

        /**
         * The item id is the chat id, or the position when the chat has none.
         */
        override fun getItemId(position: Int): Long = chats[position].id ?: position.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // Both layouts are bound by FavoriteChatHolder; only itemLayout differs between the
            // two lists.
            return FavoriteChatHolder(requireContext(), presenter, inflateViewByID(itemLayout, parent))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val chat = chats[position]
            (holder as? FavoriteChatHolder)?.bind(chat, isFavorites && isEditMode)
            holder.itemView.setOnLongClickListener {
                // Returning true consumes the long press, so no click follows it.
                if (isFavorites) setEditMode(true) else showChatOptions(chat)
                true
            }
        }
    }

    /**
     * People found by the search; tapping one starts (or opens) a chat with them.
     */
    private inner class UsersAdapter : HoldersAdapter<BaseViewHolder>(requireContext()) {

        /**
         * Filled by addSearchResults and emptied by clearSearchResults and cancelSearchMode.
         */
        private val users = mutableListOf<ChatUser>()

        fun addAll(newUsers: List<ChatUser>) {
            val start = users.size
            users.addAll(newUsers)
            notifyItemRangeInserted(start, newUsers.size)
        }

        fun clear() {
            users.clear()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = users.size

        /**
         * The item id is the user id, or the position when the user has none.
         */
        override fun getItemId(position: Int): Long = users[position].id ?: position.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return object : BaseViewHolder(inflateViewByID(R.layout.item_messenger_user, parent)) {}
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val user = users[position]
            holder.containerView.findViewById<TextView>(R.id.messenger_user_name)?.text = user.title
            ImageUtils.loadAvatar(holder.containerView.findViewById(R.id.messenger_user_avatar), user.photo)
            // The user's id, which may be null, is passed as it is to presenter.createChat.
            holder.itemView.setOnClickListener { presenter?.createChat(user.id) }
        }
    }
}
