/*
 * Holder for the counter cell, which shows how many users are not pictured by writing "+N" into
 * the counter text view. For example, more = 4 shows "+4".
 */
package com.veltaza.feedc.screens.chat.messenger.group

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.veltaza.feedc.R

class MoreUsersViewHolder(private val context: Context,
                          itemView: View) : BaseGroupViewHolder(context, itemView) {

    fun bind(more: Int, position: Int, itemcount: Int) {
        super.bind(position, itemcount)
        val view = containerView.findViewById<AppCompatTextView>(R.id.counter)
        view?.text = "+$more"
    }

}
