/*
 * Shows chat contacts as a selectable list split by two separator rows, so the user can pick
 * several contacts. The base adapter supplies items by position and by view type, and
 * onCreateViewHolder turns types 0 and 1 into separator rows and every other type into a contact
 * row. All contact rows share selectedItems: tapping a row flips its checkbox, and the checkbox
 * listener then adds or removes the contact and reports the change to userSelectionListener.
 * selectItem and deselectItem change the same list from outside and redraw every row, without
 * calling the listener.
 */
package com.veltaza.feedc.screens.chat.createchat.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.ChatContact
import com.veltaza.feedc.screens.notifications.adapter.DoubleListsWithSeparatorAdapter
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.joooonho.SelectableRoundedImageView

class UserAdapter(private val context: Context) : DoubleListsWithSeparatorAdapter<ChatContact, UserAdapter.BaseHolder>(context) {

    /**
     * Called each time a checkbox toggle adds or removes a contact; while it is null, selections
     * are still recorded in selectedItems.
     */
    var userSelectionListener: UserSelectionListener? = null
    /**
     * Holds the contacts chosen so far. Membership is tested with contains, so it follows
     * ChatContact equality, and selectItem checks membership before adding.
     */
    internal var selectedItems: ArrayList<ChatContact> = ArrayList()

    override fun getItemId(position: Int): Long {
        // Uses the item's hash code as its id, and 0 when getItem returns null.
        return getItem(position)?.hashCode()?.toLong() ?: 0
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        var holder: BaseHolder
        // view types 0 and 1 are the separators before the contacts and the other users
        when (viewType) {
            0 -> {
                holder = UserSeparatorViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_separator, parent, false), K.string.contacts())
            }
            1 -> {
                holder = UserSeparatorViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_separator, parent, false), K.string.others())
            }
            else -> {
                holder = UserViewHolder(context,
                        LayoutInflater.from(context).inflate(R.layout.item_user, parent, false))
            }
        }

        return holder
    }

    abstract class BaseHolder internal constructor(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Lets onBindViewHolder bind every row the same way; separator rows ignore the contact
         * passed in.
         */
        abstract fun bind(user: ChatContact?, position: Int)
    }

    inner class UserViewHolder internal constructor(private val context: Context, itemView: View) : BaseHolder(itemView) {

        internal val cbSelected: CheckBox
        private val tvUserName: TextView
        private val ivAvatar: SelectableRoundedImageView
        private val vIsOnline: View

        init {
            tvUserName = itemView.findViewById(R.id.tv_itemUser_userName)!!
            ivAvatar = itemView.findViewById(R.id.riv_userItem_avatar)!!
            vIsOnline = itemView.findViewById(R.id.v_userItem_onlineStatus)!!
            cbSelected = itemView.findViewById(R.id.cb_itemUser_selected)!!
        }

        /**
         * A bold name marks a selected contact and normal weight an unselected one; this runs on
         * bind and on every checkbox change.
         */
        internal fun updateText(itemSelected: Boolean) {
            tvUserName.typeface = if (itemSelected)
                SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
            else
                SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.NORMAL)
        }

        override fun bind(user: ChatContact?, position: Int) {
            // A null item returns early, so a recycled row keeps whatever it showed before.
            if (user == null)
                return
            if (tvUserName != null)
                tvUserName.text = user.title
            updateText(selectedItems.contains(user))

            itemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    // This does not touch selectedItems itself: changing isChecked fires the
                    // listener set below, which updates the list, the typeface and the callback.
                    cbSelected.isChecked = !selectedItems.contains(user)
                }
            })

            // detach the listener so restoring the checked state doesn't report a selection change
            cbSelected.setOnCheckedChangeListener(null)
            cbSelected.isChecked = selectedItems.contains(user)

            // Example: tapping an unselected contact sets isChecked to true, so the name turns
            // bold, the contact is appended to selectedItems and onUserSelected is called.
            cbSelected.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    updateText(isChecked)
                    if (isChecked) {
                        selectedItems.add(user)
                        userSelectionListener?.onUserSelected(user)
                    } else {
                        selectedItems.remove(user)
                        userSelectionListener?.onUserDeselected(user)
                    }
                }
            })

            if (user.photo != null) {
                ImageUtils.loadAvatar(ivAvatar, user.photo)
            } else {
                ivAvatar.setImageResource(R.drawable.image_placeholder)
            }

            // Only an isOnline value of exactly 1 shows the online dot; null or any other number
            // hides it.
            if (user.isOnline != null && user.isOnline == 1)
                vIsOnline.visible()
            else
                vIsOnline.gone()
        }
    }

    /**
     * The label is fixed when the holder is created, so each separator holder always shows the
     * string it was built with.
     */
    inner class UserSeparatorViewHolder internal constructor(itemView: View, private val text: String) : UserAdapter.BaseHolder(itemView) {
        private val tvText: TextView = itemView.findViewById(R.id.tv_itemUserSeparator_userName)!!

        override fun bind(user: ChatContact?, position: Int) {
            tvText.text = text
        }
    }

    fun deselectItem(user: ChatContact) {
        if (selectedItems.contains(user)) {
            selectedItems.remove(user)
            // Redraws all rows so the matching checkbox and bold name clear; userSelectionListener
            // is not called from here.
            notifyDataSetChanged()
        }
    }

    fun selectItem(user: ChatContact) {
        if (!selectedItems.contains(user)) {
            // Redraws all rows so the contact shows as checked and bold; like deselectItem, this
            // does not notify userSelectionListener.
            selectedItems.add(user)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the live selectedItems list itself, so any change the caller makes to it changes the
     * adapter's selection.
     */
    val selectedList: ArrayList<ChatContact>
        get() = selectedItems

    interface UserSelectionListener {
        fun onUserSelected(user: ChatContact)

        fun onUserDeselected(user: ChatContact)
    }
}
