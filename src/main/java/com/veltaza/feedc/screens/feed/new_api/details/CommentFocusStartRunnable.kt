/*
 * Runs as the start action of the comment-field widening animation. It shows the gallery icon when
 * allowed, centers the comment text vertically, and fades the like and share buttons out over 100
 * ms, half the 200 ms widening.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.mentions.MentionsEditText

class CommentFocusStartRunnable(private val listener: CommentFocusListener) : Runnable {
    override fun run() {
        // show the gallery icon unless a comment is being edited
        if (listener.fragment.presenter?.isEditComment != true) {
            listener.fragment.requireView().findViewById<ImageView?>(R.id.gallery_icon)?.visible()
        }
        listener.fragment.requireView().findViewById<MentionsEditText?>(R.id.post_view_comment)?.gravity =
            Gravity.CENTER_VERTICAL
        listener.fragment.requireView().findViewById<FrameLayout?>(R.id.like_button)?.let {
            // Each fade ends by hiding the button with gone() and resetting alpha to 1, so the
            // button is fully opaque when it is later made visible again.
            it.animate()
                .alpha(0f)
                .setDuration(100)
                .withEndAction {
                    // The button is looked up again through requireView(), which throws
                    // IllegalStateException if the fragment's view is gone by the time the fade
                    // ends.
                    listener.fragment.requireView().findViewById<FrameLayout?>(R.id.like_button)?.gone()
                    listener.fragment.requireView().findViewById<FrameLayout?>(R.id.like_button)?.alpha = 1f
                }
                .start()
        }
        listener.fragment.requireView().findViewById<FrameLayout?>(R.id.share_button)?.let {
            it.animate()
                .alpha(0f)
                .setDuration(100)
                .withEndAction {
                    listener.fragment.requireView().findViewById<FrameLayout?>(R.id.share_button)?.gone()
                    listener.fragment.requireView().findViewById<FrameLayout?>(R.id.share_button)?.alpha = 1f
                }
                .start()
        }
    }
}
