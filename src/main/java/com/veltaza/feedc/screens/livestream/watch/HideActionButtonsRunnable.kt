/*
 * Start action for the focus animation that hides the like and share buttons, looking them up in
 * the listener's fragment view on each run.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.widget.LinearLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.gone

class HideActionButtonsRunnable(val listener: CommentFocusListener): Runnable {
    override fun run() {
        listener.fragment.view!!.findViewById<LinearLayout>(R.id.like_button)?.gone()
        listener.fragment.view!!.findViewById<LinearLayout>(R.id.share_button)?.gone()
    }
}
