/*
 * Fills one chat member row with an avatar, the full name, an owner label and a delete icon. Views
 * are looked up by id on every bind, and the ?. calls skip any view that is missing. Both click
 * listeners are replaced on each bind, so a recycled row reports the id of the member it currently
 * shows to the listener supplied by ChatInfoUserAdapter.
 */
package com.veltaza.feedc.screens.chat.info

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView
import kotlinx.android.extensions.LayoutContainer

class ChatInfoUserHolder(override val containerView: View,
                         private var onUserClickListener: ChatInfoUserAdapter.OnUserClickListener?) :
        BaseViewHolder(containerView), LayoutContainer {

    fun bind(user: UserModel?, isEditMode: Boolean, isOwner: Boolean) {
        ImageUtils.loadAvatar(containerView.findViewById<SelectableRoundedImageView>(R.id.iv_avatar), user?.photo)

        containerView.findViewById<TextView>(R.id.tvUserName)?.text = user?.fullName
        // The subtitle view is hidden on every bind; no path here shows it.
        containerView.findViewById<TextView>(R.id.tvSubtitle)?.gone()
        // The owner label is shown and filled in one branch and hidden in the other, so a recycled
        // row never keeps a label from an earlier member.
        if (isOwner) {
            containerView.findViewById<TextView>(R.id.tv_status)?.visible()
            containerView.findViewById<TextView>(R.id.tv_status)?.text = K.string.owner()
        } else {
            containerView.findViewById<TextView>(R.id.tv_status)?.gone()
        }

        // The delete icon appears only in edit mode and never on the owner's row.
        if (isEditMode && !isOwner)
            containerView.findViewById<ImageView>(R.id.delete)?.visible()
        else
            containerView.findViewById<ImageView>(R.id.delete)?.gone()

        containerView.findViewById<ImageView>(R.id.delete)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Reports the member's id, which is null when the bound user is null.
                onUserClickListener?.onDeleteClick(user?.id)
            }
        })

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onUserClickListener?.onUserClick(user?.id)
            }
        })
    }

}
