/*
 * Invoked with the advanced-posting flag to restyle the header icon and to attach or detach the
 * tap handlers of the mention and location icons.
 */
package com.veltaza.feedc.screens.posting

import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.utils.view.AdvancedPostingWidget

class HeaderIconToggle(private val activity: PostingActivity) : (Boolean) -> Unit {

    override fun invoke(advancedPosting: Boolean) {
        // In advanced mode the header icon gets the round_corners_28_white_alpha_24 background,
        // and both icon listeners are cleared, so taps on them do nothing.
        if (advancedPosting) {
            activity.findViewById<ImageView>(R.id.header_icon)?.setBackgroundResource(R.drawable.round_corners_28_white_alpha_24)

            activity.findViewById<ImageView>(R.id.mention_icon)?.setOnClickListener(null)
            activity.findViewById<ImageView>(R.id.location_icon)?.setOnClickListener(null)
        } else {
            // Resource 0 removes the background. Both icons then start a mention on the posting
            // widget's current text field. If the widget or its current field is missing, the tap
            // is ignored.
            activity.findViewById<ImageView>(R.id.header_icon)?.setBackgroundResource(0)

            activity.findViewById<ImageView>(R.id.mention_icon)?.setOnClickListener {
                activity.findViewById<AdvancedPostingWidget>(R.id.posting_widget)?.currentTextField?.let { editText ->
                    activity.startMention(editText)
                }
            }

            activity.findViewById<ImageView>(R.id.location_icon)?.setOnClickListener {
                activity.findViewById<AdvancedPostingWidget>(R.id.posting_widget)?.currentTextField?.let { editText ->
                    activity.startMention(editText)
                }
            }
        }
    }
}
