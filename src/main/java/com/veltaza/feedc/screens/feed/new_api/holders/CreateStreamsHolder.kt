/*
 * Binds a feed row offering to start a live video. It fills two fixed labels and loads the current
 * user's avatar, and it clears that avatar image when the holder is recycled.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.StreamWidgetModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class CreateStreamsHolder(private val context: Context, view: View) : BaseViewHolder(view) {

    fun bind(model: StreamWidgetModel) {
        containerView.findViewById<AppCompatTextView>(R.id.create_title)?.setTextAsync(K.string.startLiveVideo())
        containerView.findViewById<TextView>(R.id.go_live_label)?.text = K.string.goLive()
        // If ConfigManager has no user model, a null photo is passed to loadAvatar.
        val currentUser = ConfigManager.getUserModel()
        ImageUtils.loadAvatar(containerView.findViewById<SelectableRoundedImageView>(R.id.avatar), currentUser?.photo)
    }

    override fun onViewHolderRecycled() {
        // The avatar's image resources are cleared before the base class handles recycling.
        ImageUtils.clearResources(containerView.findViewById<SelectableRoundedImageView>(R.id.avatar))
        super.onViewHolderRecycled()
    }

}
