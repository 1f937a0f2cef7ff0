/*
 * Binds the live-stream placeholder row. The icon background follows dark mode, the action label
 * is the underlined explore text, and the title depends on the widget's type.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.models.StreamWidgetModel
import com.veltaza.feedc.models.enums.StreamWidgetModelType
import com.veltaza.feedc.network.ConfigManager

class EmptyStreamsHolder(
    private val context: Context,
    view: View,
) : BaseViewHolder(view) {

    fun bind(model: StreamWidgetModel) {
        // Dark mode uses the controls circle background. Light mode uses the circle with a border.
        if (ConfigManager.isDarkMode(context)) {
            containerView.findViewById<ImageView>(R.id.empty_icon)
                ?.setBackgroundResource(R.drawable.circle_controls_background)
        } else {
            containerView.findViewById<ImageView>(R.id.empty_icon)
                ?.setBackgroundResource(R.drawable.circle_background_with_border)
        }

        containerView.findViewById<AppCompatTextView>(R.id.empty_action)?.text =
            K.string.exploreLivestreams().underlineText()

        // Only EMPTY shows noLiveOnFeed. Every other type shows exploreLiveAndStayUpdated.
        if (model.type == StreamWidgetModelType.EMPTY) {
            containerView.findViewById<AppCompatTextView>(R.id.empty_title)
                ?.setTextAsync(K.string.noLiveOnFeed())
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.empty_title)
                ?.setTextAsync(K.string.exploreLiveAndStayUpdated())
        }
    }

}
