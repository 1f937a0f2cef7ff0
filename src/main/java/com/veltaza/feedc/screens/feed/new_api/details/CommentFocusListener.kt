/*
 * Reacts to focus changes on the post details comment field. Offline, it hides the bottom bar and
 * dismisses the keyboard when the field gains focus, then returns. Online, gaining focus widens
 * the field's parent over 200 ms, with CommentFocusStartRunnable and CommentFocusEndRunnable as
 * the animation's start and end actions. Losing focus while online does nothing here.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.view.View
import android.widget.LinearLayout
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.mentions.MentionsEditText

class CommentFocusListener(val fragment: PostDetailsFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!SharedPreferenceManager.isOnline()) {
            fragment.requireView().findViewById<LinearLayout?>(R.id.bottom_layout)?.invisible()
            if (hasFocus) {
                fragment.parentActivity?.hideSoftKeyboard()
            }
            return
        }

        if (hasFocus) {
            val commentField = fragment.requireView().findViewById<MentionsEditText?>(R.id.post_view_comment)
            val parent = commentField?.parent as? View
            // The animation runs only when the field exists and its parent is visible; otherwise
            // focus is taken with no layout change.
            if (parent != null && parent.visibility == View.VISIBLE) {
                // The fragment's handleScrolling flag is cleared before expanding, and nothing in
                // this listener sets it back.
                fragment.handleScrolling = false
                fragment.requireView().findViewById<LinearLayout?>(R.id.bottom_layout)?.visible()
                // The parent moves to x = 52 dp and its width becomes the screen width minus 104
                // dp, leaving 52 dp on each side. At density 2 on a 720 px screen, that gives x =
                // 104 px and width 720 − 208 = 512 px.
                ViewPropertyObjectAnimator.animate(parent)
                    .x(fragment.resources.dp2px(52f).toFloat())
                    .width(screenWidth - fragment.resources.dp2px(104f))
                    .setDuration(200)
                    .withStartAction(CommentFocusStartRunnable(this))
                    .withEndAction(CommentFocusEndRunnable(this))
                    .start()
            }
        }
    }
}
