/*
 * Shows the contacts picked so far as a list whose rows can be removed. Items live in a private
 * list that only addItem and removeItem change, and each change redraws the whole list. A row's
 * remove button drops its contact, then tells removeItemListener.
 */
package com.veltaza.feedc.screens.chat.createchat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.ChatContact
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class SelectedUserAdapter(private val context: Context) : BaseRecyclerAdapter<SelectedUserAdapter.SelectedUserViewHolder>(context) {
    private val items = arrayListOf<ChatContact>()
    var removeItemListener: RemoveItemListener? = null

    /**
     * Ids come from the contact's hashCode, so contacts with equal hashes share an id.
     */
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    fun addItem(user: ChatContact) {
        // There is no duplicate check, so adding the same contact twice shows it twice.
        items.add(user)
        notifyDataSetChanged()
    }

    fun removeItem(user: ChatContact) {
        // Removes only the first equal entry. A contact not in the list changes nothing, but the
        // list still redraws.
        items.remove(user)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SelectedUserViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedUserViewHolder {
        val layout = LayoutInflater.from(context).inflate(R.layout.item_user_selected, parent, false)
        return SelectedUserViewHolder(context, layout)
    }

    interface RemoveItemListener {
        fun onRemoveItem(user: ChatContact)
    }

    inner class SelectedUserViewHolder(private val context: Context, itemView: View) : BaseViewHolder(itemView) {

        fun bind(user: ChatContact) {

            // When firstName is null the text is cleared, so the view shows no earlier name.
            itemView.findViewById<TextView>(R.id.tv_userSelectedItem_userName)?.text = user.firstName ?: ""

            ImageUtils.loadAvatar(itemView.findViewById<SelectableRoundedImageView>(R.id.iv_userSelectedItem_avatar), user.photo)

            itemView.findViewById<ImageView>(R.id.ib_userSelectedItem_removeItem)?.setOnClickListener {
                // The row is dropped from the adapter before the listener runs, so the listener is
                // told after the list has already changed.
                removeItem(user)
                removeItemListener?.onRemoveItem(user)
            }
        }
    }
}
