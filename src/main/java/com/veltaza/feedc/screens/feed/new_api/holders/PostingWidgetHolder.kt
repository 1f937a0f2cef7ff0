/*
 * Builds the post-creation widget: the current user's avatar, a placeholder prompt and a row of
 * round preset buttons. bind rebuilds the preset row from the icons list, and each button sends
 * the PostingType at its position to the listener on tap. Tapping elsewhere on the item sends
 * PostingType.POST. The avatar image is released when the holder is recycled.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostingWidgetClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class PostingWidgetHolder(private val context: Context, view: View,
                                     private val onPostingWidgetClickListener: OnPostingWidgetClickListener?) : BaseViewHolder(view) {

    private val icons = listOf(R.drawable.ic_gallery,
        R.drawable.ic_location,
        R.drawable.ic_new_poll,
        R.drawable.ic_mention,
        R.drawable.ic_h2)
    /**
     * These are paired with icons by position: the button at index i sends types[i].
     */
    private val types = listOf(PostingType.GALLERY, PostingType.MENTION, PostingType.POLL, PostingType.MENTION, PostingType.H2)

    fun bind() {
        // The row is cleared first because bind runs again for a reused holder; without this, the
        // preset buttons would be appended a second time.
        containerView.findViewById<LinearLayout>(R.id.presets)?.removeAllViews()
        ImageUtils.loadAvatar(
                containerView.findViewById<SelectableRoundedImageView>(R.id.avatar),
                ConfigManager.getUserModel()?.photo)
        containerView.findViewById<AppCompatTextView>(R.id.title)?.setTextAsync(K.string.createPostFirstTextPlaceholder())

        itemView.setOnClickListener {
            onPostingWidgetClickListener?.onPostingPresetClicked(PostingType.POST)
        }

        icons.forEachIndexed { index, icon ->
            containerView.findViewById<LinearLayout>(R.id.presets)?.let {
                tag ->
                tag.addView(
                    with(ImageView(context)) {
                        val size = resources.dp2px(40f)
                        val params = LinearLayout.LayoutParams(size, size)
                        // Buttons are 40dp square. Each one except the last gets a right margin of
                        // one fifth of that size, about 8dp, so the row has no trailing gap.
                        if(index != icons.size - 1) {
                            params.rightMargin = size.div(5f).toInt()
                        }
                        layoutParams = params
                        // Padding of 12dp on every side leaves a 16dp area inside the 40dp circle
                        // for the icon.
                        resources.dp2px(12f).run {
                            setPadding(this, this, this, this)
                        }
                        setBackgroundResource(R.drawable.circle_controls_background)
                        setImageColorResId(R.color.textMain)
                        setImageResource(icon)
                        // Because of getOrNull, an icon with no type at its index gets no click
                        // handler instead of throwing.
                        types.getOrNull(index)?.let { type ->
                            setOnClickListener {
                                onPostingWidgetClickListener?.onPostingPresetClicked(type)
                            }
                        }
                        this
                    })
            }

        }
    }

    override fun onViewHolderRecycled() {
        // The avatar image is released before the base class handles recycling.
        ImageUtils.clearResources(containerView.findViewById<SelectableRoundedImageView>(R.id.avatar))
        super.onViewHolderRecycled()
    }
}
