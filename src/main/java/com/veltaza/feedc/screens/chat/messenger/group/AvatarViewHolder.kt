/*
 * View holder for one user avatar in the group photo strip. It loads the user's photo into
 * post_photo and sends taps on the whole item to the listener that the adapter passed in.
 */
package com.veltaza.feedc.screens.chat.messenger.group

import android.content.Context
import android.view.View

import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.utils.ImageUtils

import kotlinx.android.synthetic.main.item_feed_multiply_photo.view.*

class AvatarViewHolder(private val context: Context,
                       itemView: View,
                       clickListener: ChatPhotoAdapter.UserClickListener?) : BaseGroupViewHolder(context, itemView) {

    private var clickListener: ChatPhotoAdapter.UserClickListener? = null

    init {
        this.clickListener = clickListener
    }

    fun bind(model: UserModel?, position: Int, itemCount: Int) {
        super.bind(position, itemCount)

        // A null model gives loadAvatar a null photo. The click still works and passes null to the
        // listener.
        ImageUtils.loadAvatar(containerView.post_photo, model?.photo)
        itemView.setOnClickListener {
            clickListener?.onAvatarClicked(model)
        }
    }

}
