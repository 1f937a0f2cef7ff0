/*
 * Adapter for the row of group member avatars. setUsers stores the users and an extra count, and
 * getItemViewType picks either an avatar cell or a "+N" counter cell. onCreateViewHolder and
 * onBindViewHolder then build and fill the matching holder. The item count is the list size, so
 * the counter takes a user's slot instead of adding a new one.
 */
package com.veltaza.feedc.screens.chat.messenger.group

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.UserModel

class ChatPhotoAdapter(private var context: Context,
                       private var clickListener: UserClickListener?) : BaseRecyclerAdapter<BaseViewHolder>(context) {

    private var users: List<UserModel>? = ArrayList()
    private var more: Int = 0

    /**
     * Only stores the two values and calls no notify method, so the list on screen does not change
     * by itself.
     */
    fun setUsers(userLis: List<UserModel>, howMore: Int) {
        this.users = userLis
        this.more = howMore
    }

    override fun getItemId(position: Int): Long {
        val model = users?.get(position)
        // Uses the model's hashCode as the item id. A null entry falls back to the base class id.
        return model?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == MORE) {
            return MoreUsersViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_more, parent, false))
        }
        return AvatarViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_feed_multiply_photo, parent, false), clickListener)
    }

    override fun getItemCount(): Int {
        return users?.size ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is AvatarViewHolder) {
            holder.bind(users?.get(position), position, itemCount)
        }
        if (holder is MoreUsersViewHolder) {
            holder.bind(more, position, itemCount)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only index 3 becomes the counter, and only when more is positive. With five users and
        // more = 7, positions 0 to 2 and 4 show avatars and position 3 shows "+7".
        if (position == 3 && more > 0) {
            return MORE
        }
        return AVATAR
    }

    interface UserClickListener {
        fun onAvatarClicked(userModel: UserModel?)
    }

    companion object {
        /**
         * Negative view type ids for the two cell kinds. The private setters stop other classes
         * from changing them.
         */
        var AVATAR = -1
            private set
        var MORE = -2
            private set
    }
}
