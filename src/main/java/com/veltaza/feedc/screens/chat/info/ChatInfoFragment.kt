/*
 * Shows the settings and details screen of one chat, acting as the view half of a presenter pair.
 * onViewCreated creates the presenter, reads the chat id argument and asks the presenter for the
 * chat info. The presenter then calls back showContent, setUsers, handleChatPhoto and the switch
 * setters to fill in the screen. The flags isGroupChat, isOwnerChat and isEditMode are set only by
 * those callbacks, and they decide which switch changes reach the presenter and whether tapping
 * the status opens the name popup. Changing the photo goes from an option dialog to the camera or
 * gallery, then through a crop step in onActivityResult, and ends with the cropped uri handed to
 * the presenter.
 */
package com.veltaza.feedc.screens.chat.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K.string
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.ChangeChatAvatarEvent
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.screens.chat.messenger.group.ChatPhotoAdapter
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.fragment_chat_info.*
import org.greenrobot.eventbus.EventBus

/**
 * Implements ChatInfoView for the presenter's callbacks and ChatPhotoAdapter.UserClickListener for
 * taps on the avatars in the chat photo grid.
 */
class ChatInfoFragment : BaseFragment<BaseActivity<*>, ChatInfoPresenter>(), ChatInfoView, ChatPhotoAdapter.UserClickListener {

    companion object {
        const val CHAT_NAME_REQUEST_CODE = 345
        const val CHAT_ID_EXTRA = "chat_id"

        /**
         * A null chatId leaves the bundle empty. onViewCreated then reads 0 from it and closes the
         * screen.
         */
        fun newInstance(chatId: Long?): BaseFragment<*, *> {
            val fragment = ChatInfoFragment()
            val bundle = Bundle()
            chatId?.let {
                bundle.putLong(CHAT_ID_EXTRA, it)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set only through setEditMode. The edit button asks the presenter for the change and does not
     * flip this flag itself.
     */
    private var isEditMode = false
    /**
     * Both flags are copied from showContent. Until it runs they stay false, so the online-status
     * and receipt switches forward changes, and the allow-add-people switch does not.
     */
    private var isGroupChat = false
    private var isOwnerChat = false
    /**
     * Recreated on every setUsers call. setOwnerId, removeUser and setEditMode do nothing while it
     * is still null.
     */
    private var usersAdapter: ChatInfoUserAdapter? = null

    override fun getLayoutResource(): Int = R.layout.fragment_chat_info

    /**
     * The view check skips the text setup when the fragment has no view, because the synthetic
     * view properties would then have nothing to resolve against.
     */
    override fun initTextFieldsRemote() {
        view?.let { view ->
            chat_info__mute?.text = string.mute()
            chat_info_online_status?.text = string.shareOnlineStatus()
            chat_info_add_people?.text = string.addPeople()
            chat_info_allow_add_people?.text = string.allowOtherToAddPeople()
            chat_info_delete_group?.text = string.deleteGroup()
            chat_info_edit?.text = string.edit()
            chat_info_leave_text?.text = string.leaveConversation()
            chat_info_report?.text = string.report()
            chat_info_send_receipts?.text = string.sendReadReceipt()
            chat_info_shared_media?.text = string.sharedMedia()

        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The presenter is assigned before the base class's onViewCreated runs, so it already
        // exists when the base setup executes.
        context?.let { context ->
            presenter = ChatInfoPresenter(context, this)
        }

        super.onViewCreated(view, savedInstanceState)
        // The loader stays up and the content stays hidden until the presenter calls showContent.
        // setEditMode(false) hides the photo button and sets the edit label.
        showLoader()
        hideContent()
        setEditMode(false)

        back?.setOnClickListener {
            parentActivity?.onBackPressed()
        }

        var chatId: Long? = null

        // getLong returns 0 for a missing key, so an empty bundle gives 0L here rather than null.
        arguments?.getLong(CHAT_ID_EXTRA)?.let {
            chatId = it
        }

        val chatIdUnwrapped = chatId
        // A zero id is treated as no chat. For example, newInstance(null) gives an empty bundle,
        // then 0L, and the screen backs out without calling getInfo.
        if (chatIdUnwrapped != null && chatIdUnwrapped != 0L) {
            presenter?.getInfo(chatIdUnwrapped)
        } else {
            parentActivity?.onBackPressed()
        }

        block?.setOnClickListener {
            presenter?.handleBlockClick()
        }

        // The "user was reported" alert appears right after reportUser is called, without waiting
        // for any result from the presenter.
        report?.setOnClickListener {
            presenter?.reportUser()
            parentActivity?.let { parentActivity ->
                DialogsManager.showAlert(parentActivity, string.done(), string.userWasReported(presenter?.getFriendUser()?.fullName), null, string.ok(), null, null)
            }
        }

        // Setting isChecked in code, as setOnlineStatus does, fires this listener when the value
        // changes, so presenter values come back through shareOnlineStatus. In group chats the
        // guard stops forwarding, and the switch is hidden anyway.
        chat_info_online_status?.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (!isGroupChat) {
                presenter?.shareOnlineStatus(isChecked)
            }
        }

        chat_info_send_receipts?.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (!isGroupChat) {
                presenter?.readRecepts(isChecked)
            }
        }

        chat_info__mute?.setOnCheckedChangeListener { compoundButton, isChecked ->
            presenter?.mute(isChecked)
        }

        // Only the owner's changes are forwarded. showContent's owner branch sets isChecked, which
        // can fire this listener with the stored value.
        chat_info_allow_add_people?.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isOwnerChat) {
                presenter?.allowOtherAddPeople(isChecked)
            }
        }

        chat_info_edit?.setOnClickListener {
            presenter?.setEditMode(!isEditMode)
        }

        delete_group?.setOnClickListener {
            presenter?.deleteGroup()
        }

        leave?.setOnClickListener {
            presenter?.leave()
        }

        chat_info_shared_media?.setOnClickListener {
            presenter?.sharedMediaClicked()
        }

        // Outside edit mode a tap on the status text does nothing. In edit mode it opens the name
        // popup, and the entered name goes to presenter.setChatName.
        chat_info_status?.setOnClickListener {
            if (isEditMode) {
                parentActivity?.let { parentActivity ->
                    NavigationManager.getInstance(parentActivity).navigateToChatNamePopup {
                        presenter?.setChatName(it)
                    }
                }
            }
        }

        edit_photo?.setOnClickListener {
            requstEditPhoto()
        }

        chat_info_add_people?.setOnClickListener {
            presenter?.invitePeople()
        }
    }

    override fun navigateToSharedMedia(media: List<Attachment>) {
        parentActivity?.pushFragment(SharedMediaFragment.newInstance(media), R.anim.slide_to_left_in)
    }

    override fun navigateToAddPeople(chatId: Long?) {
        parentActivity?.let { parentActivity ->
            NavigationManager.getInstance(parentActivity).navigateToCreateChat(chatId)
        }
    }

    override fun showLoader() {
        loader?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        loader?.gone()
        super.hideLoader()
    }

    /**
     * For a one-to-one chat, the group controls are hidden. For a group, the per-user switches,
     * report and block are hidden. The owner then gets the edit button, delete and the allow-add
     * switch, while a member gets leave, plus add-people only if allowAddPeople is true. For
     * example, a member with allowAddPeople false sees leave but not add-people.
     */
    override fun showContent(owner: Boolean, groupChat: Boolean, allowAddPeople: Boolean) {
        isGroupChat = groupChat
        isOwnerChat = owner
        content?.visible()
        if (!isGroupChat) {
            group_layout?.gone()
            leave?.gone()
            delete_group?.gone()
            chat_info_allow_add_people?.gone()
        } else {
            group_layout?.visible()
            chat_info_online_status?.gone()
            chat_info_send_receipts?.gone()
            report?.gone()
            block?.gone()
            if (isOwnerChat) {
                chat_info_edit?.visible()
                delete_group?.visible()
                chat_info_allow_add_people?.visible()
                chat_info_allow_add_people?.isChecked = allowAddPeople
                leave?.gone()
            } else {
                if (allowAddPeople) {
                    chat_info_add_people?.visible()
                } else {
                    chat_info_add_people?.gone()
                }
                delete_group?.gone()
                chat_info_allow_add_people?.gone()
                leave?.visible()
            }
        }
    }

    /**
     * Also hides the edit button. Only the owner branch of showContent shows it again.
     */
    override fun hideContent() {
        content?.gone()
        chat_info_edit?.gone()
    }

    /**
     * Builds a fresh adapter each time. The new adapter does not receive isEditMode or ownerId
     * here, so setOwnerId and setEditMode must be called after this to apply to it.
     */
    override fun setUsers(users: List<UserModel>) {
        context?.let { context ->
            chat_info_tv_group_members?.text = string.groupMembersCount(users.size)
            rv_group_members?.layoutManager = LinearLayoutManager(getContext())
            val listener = object : ChatInfoUserAdapter.OnUserClickListener {
                override fun onUserClick(userId: Long?) {
                    parentActivity?.let { parentActivity ->
                        userId?.let {
                            NavigationManager.getInstance(parentActivity).navigateToUser(it)
                        }
                    }
                }

                override fun onDeleteClick(userId: Long?) {
                    presenter?.removeUser(userId)
                }

            }
            usersAdapter = ChatInfoUserAdapter(context, listener)
            usersAdapter?.addAll(users)
            rv_group_members?.adapter = usersAdapter
        }
    }

    override fun setOwnerId(ownerId: Long?) {
        usersAdapter?.ownerId = ownerId
    }

    override fun removeUser(userId: Long?) {
        usersAdapter?.remove(userId)
    }

    /**
     * Updates the flag, the photo button, the button label and the member list together, so they
     * stay in step.
     */
    override fun setEditMode(isEditMode: Boolean) {
        this.isEditMode = isEditMode
        if (isEditMode) {
            edit_photo?.visible()
            chat_info_edit?.text = string.done()
        } else {
            edit_photo?.gone()
            chat_info_edit?.text = string.edit()
        }
        usersAdapter?.isEditMode = isEditMode
    }

    override fun setTitle(fullName: String?) {
        chat_info_name?.text = fullName
    }

    /**
     * A null subtitle makes the status invisible rather than gone, so it keeps its space in the
     * layout.
     */
    override fun setSubtitle(subtitle: String?, colorResId: Int) {
        subtitle?.let { subtitle ->
            chat_info_status?.visible()
            chat_info_status?.text = subtitle
            chat_info_status?.setTextColor(resources.getColor(colorResId))
        } ?: run {
            chat_info_status?.invisible()
        }
    }

    /**
     * Rebuilds the grid adapter on every call.
     */
    override fun handleChatPhoto(type: String?, photo: String?, users: List<UserModel>?) {

        chat_photo?.let { chatPhotoUnwrapped ->
            chatPhotoUnwrapped.layoutManager = NonScrollbaleSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 2).apply {
                // The span lookup uses the adapter's item count, not the position. With 2 columns,
                // 1 item spans 2 columns by 2 rows, 2 items each span 1 column by 2 rows side by
                // side, and 3 or more items are single cells.
                spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup { position ->
                    when (chat_photo?.adapter?.itemCount) {
                        1 -> SpanSize(2, 2)
                        2 -> SpanSize(1, 2)
                        else -> SpanSize(1, 1)
                    }
                }
            }
            val adapter = ChatPhotoAdapter(chatPhotoUnwrapped.context, this)
            val userId = SharedPreferenceManager.getUserId()

            // When a photo exists and exactly one member besides the current user has an id, that
            // member's model gets the photo, so an avatar tap opens their profile. Otherwise an
            // empty model carries the photo. The model is changed in place.
            photo?.let { photo ->
                val mUserModels = users?.filter { it.id != null && it.id != userId }
                if (!mUserModels.isNullOrEmpty() && mUserModels.size == 1) {
                    val model = mUserModels[0]
                    model.photo = photo
                    adapter.setUsers(listOf(model), 0)
                } else {
                    val model = UserModel()
                    model.photo = photo
                    adapter.setUsers(listOf(model), 0)
                }

                // Posted only when a photo is present.
                EventBus.getDefault().post(ChangeChatAvatarEvent(presenter?.chatID, photo))
            } ?: run {
                // Without a photo, a "1to1" chat shows the first member whose id is null or not
                // the current user, or a blank model if there is none.
                if (type == "1to1") {
                    val model: UserModel? = users?.firstOrNull { it.id == null || it.id != userId }
                    model?.let {
                        adapter.setUsers(listOf(it), 0)
                    } ?: run {
                        val userModel = UserModel()
                        adapter.setUsers(listOf(userModel), 0)
                    }
                } else {
                    // Other chat types show all members. The second argument is the member count
                    // minus 4 when there are more than 4, else 0. For example, 7 members pass 3
                    // and 4 members pass 0.
                    adapter.setUsers(users
                            ?: ArrayList(),
                            if (users?.size ?: 0 > 4) users?.size?.minus(4) ?: 0 else 0)
                }
            }
            chatPhotoUnwrapped.adapter = adapter
        }

        chat_photo?.setSpaceBetweenItems(1f, 1f, 1f, 1f)
    }

    override fun setReadReceipts(isShareReadReceipts: Boolean) {
        chat_info_send_receipts?.isChecked = isShareReadReceipts
    }

    override fun setOnlineStatus(isShareOnlineStatus: Boolean) {
        chat_info_online_status?.isChecked = isShareOnlineStatus
    }

    override fun setMute(isMute: Boolean) {
        chat_info__mute?.isChecked = isMute
    }

    override fun setBlock(isBlocked: Boolean) {
        if (isBlocked) {
            chat_info_tv_block?.text = string.unblockUser()
        } else {
            chat_info_tv_block?.text = string.blockUser()
        }
    }


    /**
     * The camera permission is requested before the dialog appears. Choice 0 opens the camera in
     * image mode, and choice 1 opens the gallery with 1 and photo mode.
     */
    override fun requstEditPhoto() {
        parentActivity?.let { parentActivity ->
            val items = arrayOf(string.camera(), string.photoLibrary())
            PermissionManager.requestCameraPermission(parentActivity) {
                DialogsManager.showOptionsAlert(parentActivity, items) {
                    when (it) {
                        0 -> NavigationManager.getInstance(parentActivity)?.navigateToCamera(NavigationManager.CameraMode.MODE_IMAGE)
                        1 -> NavigationManager.getInstance(parentActivity).navigateToGallery(1, GalleryActivity.MODE_PHOTO)
                    }
                }
            }
        }
    }


    /**
     * The three checks form one chain. A camera or gallery result starts cropAvatar, and the crop
     * result then comes back here under UCrop.REQUEST_CROP. Nothing happens without a parent
     * activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        parentActivity?.let { parentActivity ->
            if (requestCode == CameraActivity.REQUEST_CODE && data?.data != null && resultCode == Activity.RESULT_OK) {
                parentActivity.let {
                    ImageUtils.cropAvatar(it, data?.data)
                }
            }

            // Only the first selected file is cropped, and an empty or missing list is ignored.
            if (requestCode == GalleryActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                val files: ArrayList<GalleryFile>? = data?.getParcelableArrayListExtra(GalleryActivity.SELECTED_MEDIA)
                if (!files.isNullOrEmpty()) {
                    ImageUtils.cropAvatar(parentActivity, files[0]?.imageUri)
                }
            }

            // The orientation is normalized before the uri reaches the presenter, so the presenter
            // receives the corrected file.
            if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null) {
                val croppedFileUri = UCrop.getOutput(data)
                ImageUtils.normalizePhotoOrientation(parentActivity, croppedFileUri)
                presenter?.setCurrentPhotoUri(croppedFileUri)
            }
        }
    }

    override fun navigateToUserFeed(userId: Long?) {
        parentActivity?.let { parentActivity ->
            NavigationManager.getInstance(parentActivity)?.navigateToUser(userId)
        }
    }

    /**
     * Clears the whole activity stack instead of popping only this screen.
     */
    override fun leaveChat() {
        parentActivity?.clearStack()
    }


    /**
     * Ignores taps on models without an id, such as the blank model used when no other user
     * matches.
     */
    override fun onAvatarClicked(userModel: UserModel?) {
        parentActivity?.let { parentActivity ->
            userModel?.id?.let {
                NavigationManager.getInstance(parentActivity).navigateToUser(userModel?.id)
            }
        }
    }
}
