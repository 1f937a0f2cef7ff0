/*
 * Lists the members of a chat, marking the owner and offering a delete button for each member
 * while in edit mode. Members are appended through addAll and removed by id through remove.
 * ownerId and isEditMode are read at bind time and passed to ChatInfoUserHolder, so setting either
 * one refreshes every row. Clicks go straight from each holder to the OnUserClickListener given to
 * the constructor.
 */
package com.veltaza.feedc.screens.chat.info

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.UserModel

class ChatInfoUserAdapter(context: Context, private var onUserClickListener: OnUserClickListener?) : BaseRecyclerAdapter<BaseViewHolder>(context) {

    private val context = context
    private var users: MutableList<UserModel>? = ArrayList()

    /**
     * The setter body is a lambda that is invoked at once; it stores the id and redraws all rows,
     * since any row may gain or lose the owner label.
     */
    var ownerId: Long? = null
        set(ownerId) = {
            field = ownerId
            notifyDataSetChanged()
        }()

    var isEditMode: Boolean = false
        set(mode) = {
            field = mode
            notifyDataSetChanged()
        }()

    override fun getItemId(position: Int): Long {
        // The id is the member's hash code, falling back to the base adapter's id when the list is
        // null.
        return users?.get(position)?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    fun addAll(userList: List<UserModel>) {
        users?.addAll(userList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_chat_info_user, parent, false)
        return ChatInfoUserHolder(view, onUserClickListener)
    }

    override fun getItemCount(): Int {
        return users?.size ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is ChatInfoUserHolder) {
            val user = users?.get(position)
            // Whether a row is the owner is decided here, by comparing the member's id with
            // ownerId.
            holder.bind(user, isEditMode, user?.id == ownerId)
        }
    }

    /**
     * Walks the whole list and removes every member whose id equals userId, announcing each
     * removal at its own position.
     */
    fun remove(userId: Long?) {
        val iterator = users?.iterator()
        while (iterator?.hasNext() == true) {
            val user = iterator.next()
            if (user?.id == userId) {
                // The index is read before iterator.remove, so it is the position the row
                // occupied. For example, removing the member at index 2 of 5 notifies position 2,
                // and the later rows shift up.
                val index = users?.indexOf(user)
                iterator.remove()
                if (index != null)
                    notifyItemRemoved(index)
            }
        }
    }

    interface OnUserClickListener {
        fun onUserClick(userId: Long?)
        fun onDeleteClick(userId: Long?)
    }

    companion object {
        const val SHOW_MORE = -2
        const val USER = -1
    }

}
