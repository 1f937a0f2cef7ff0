/*
 * When the trashing animation ends, it waits 500 ms on the main looper and then shows the input
 * view with false for isClear and updates the wave position.
 */
package com.veltaza.feedc.screens.chat.chat

import android.animation.Animator
import android.os.Handler
import android.os.Looper

class ChatFragmentShowTrashingAnimatorListener(private val chatFragment: ChatFragment): Animator.AnimatorListener {
    override fun onAnimationRepeat(animator: Animator) {

    }

    override fun onAnimationEnd(animator: Animator) {
        Handler(Looper.getMainLooper()).postDelayed({
            chatFragment.showInputView(false)
            chatFragment.waveHelper.updateWavePosition()
        }, 500)
    }

    /**
     * No handling is needed on cancel, because Animator also calls onAnimationEnd after a cancel.
     */
    override fun onAnimationCancel(animator: Animator) {

    }

    override fun onAnimationStart(animator: Animator) {

    }

}
