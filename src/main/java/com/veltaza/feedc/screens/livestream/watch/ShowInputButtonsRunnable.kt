/*
 * Start action for the focus animation that reveals the clear and send buttons, found through the
 * listener's fragment view on each run.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.widget.ImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.visible

class ShowInputButtonsRunnable(val listener: CommentFocusListener): Runnable {
    override fun run() {
        listener.fragment.view!!.findViewById<ImageView>(R.id.clear_button)?.visible()
        listener.fragment.view!!.findViewById<ImageView>(R.id.send)?.visible()
    }
}
