/*
 * Switches the comment bar between an idle and a typing layout as the comment field gains or loses
 * focus. Gaining focus animates the field wider, with start actions from HideActionButtonsRunnable
 * and ShowInputButtonsRunnable that reach the views through this listener's fragment. Losing focus
 * cancels that animation and restores the idle layout directly.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.mentions.MentionsEditText
import android.widget.ImageView

class CommentFocusListener(val fragment: WatchStreamFragment):
        View.OnFocusChangeListener
{
    // Kept only so that losing focus can cancel a widening that is still running; otherwise the
    // animation could overwrite the WRAP_CONTENT width set below.
    private var widthAnimator: ObjectAnimator? = null

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if(hasFocus) { // focus gained
            // The target width leaves 104 dp beside the field: on a 1080 px screen where 104 dp is
            // 286 px, the field grows to 794 px over 300 ms.
            fragment.view!!.findViewById<MentionsEditText>(R.id.stream_comment)?.let {
                // Properly place views
                widthAnimator = ViewPropertyObjectAnimator
                    .animate(it)
                    .width(getScreenWidth() - dp2px(fragment.resources, 104f))
                    .setDuration(300)
                    .withStartAction(HideActionButtonsRunnable(this))
                    .withStartAction(ShowInputButtonsRunnable(this))
                    .get()
                    .apply { start() }


            }
        } else { // focus lost
            widthAnimator?.cancel()
            fragment.view!!.findViewById<LinearLayout>(R.id.like_button)?.visible()
            fragment.view!!.findViewById<LinearLayout>(R.id.share_button)?.visible()
            fragment.view!!.findViewById<ImageView>(R.id.clear_button)?.gone()
            fragment.view!!.findViewById<ImageView>(R.id.send)?.gone()
            fragment.view!!.findViewById<MentionsEditText>(R.id.stream_comment)?.setWidthPX(ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
