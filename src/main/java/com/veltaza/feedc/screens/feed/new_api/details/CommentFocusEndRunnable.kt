/*
 * Runs as the end action of the comment-field widening animation started by CommentFocusListener,
 * revealing the clear and send buttons once the widening is done.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.visible

class CommentFocusEndRunnable(val listener: CommentFocusListener) : Runnable {
    override fun run() {
        listener.fragment.requireView().findViewById<ImageView?>(R.id.clear_button)?.visible()
        listener.fragment.requireView().findViewById<ImageView?>(R.id.send)?.visible()
    }
}
