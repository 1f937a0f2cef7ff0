/*
 * Shows a list of users, each row with a name, an avatar and an action label. setUsers replaces
 * the whole list and redraws it. removeUser drops a single row and animates only that removal. The
 * label text depends on the list type passed in. A tap on the label hands that row's user to the
 * click listener.
 */
package com.veltaza.feedc.screens.settings.black_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.BlackListType
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class BlackListAdapter(private val context: Context, private val listType: BlackListType?, private val blackListClickListener: BlackListClickListener?) : BaseRecyclerAdapter<BlackListAdapter.BlackListHolder>(context) {

    private val userList: MutableList<UserModel> = mutableListOf()

    override fun getItemId(position: Int): Long {
        // Row ids come from the model's hashCode rather than from the row's position, so the id
        // stays with the user when rows shift.
        return userList[position].hashCode().toLong()
    }

    fun removeUser(id: Long?) {
        // Only the first index whose user id equals the argument is used. For example, with ids
        // [5, 9, 12], removeUser(9) removes index 1 and notifies position 1. If no id matches,
        // nothing changes.
        userList.indices
                .find { userList[it]?.id == id }
                ?.let {
                    userList.removeAt(it)
                    notifyItemRemoved(it)
                }
    }

    fun setUsers(users: List<UserModel>) {
        // The list is cleared and refilled in place rather than replaced, so the adapter keeps its
        // own copy of the users.
        userList.clear()
        userList.addAll(users)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlackListHolder {
        return BlackListHolder(context, listType, LayoutInflater.from(context).inflate(R.layout.item_black_list_user, parent, false), blackListClickListener)
                .apply {
                    setItemViewMargins(itemView, 16f, 8f, 16f, 8f)
                }
    }

    override fun getItemCount() = userList.size

    override fun onBindViewHolder(holder: BlackListHolder, position: Int) = holder.bind(userList[position])

    inner class BlackListHolder(private val context: Context,
                                private val listType: BlackListType?,
                                view: View,
                                private val blackListClickListener: BlackListClickListener?) : BaseViewHolder(view) {

        fun bind(userModel: UserModel?) {
            containerView.findViewById<TextView>(R.id.name)?.text = userModel?.fullName
            ImageUtils.loadAvatar(containerView.findViewById<SelectableRoundedImageView>(R.id.avatar), userModel?.photo)

            // Only the blocked and hidden types set the label. For any other type the label keeps
            // its inflated text, or the text left from an earlier bind of a recycled holder.
            listType?.let {
                when (listType) {
                    BlackListType.BLOCKED_USERS -> containerView.findViewById<TextView>(R.id.action)?.text = K.string.unblock()
                    BlackListType.HIDDEN_USERS -> containerView.findViewById<TextView>(R.id.action)?.text = K.string.unhide()
                    else -> {}
                }
            }

            // The listener is set again on every bind, so a recycled row reports the user it shows
            // now, not the one it showed first.
            containerView.findViewById<TextView>(R.id.action)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    blackListClickListener?.onBlackListUSerClicked(userModel)
                }
            })
        }
    }
}
