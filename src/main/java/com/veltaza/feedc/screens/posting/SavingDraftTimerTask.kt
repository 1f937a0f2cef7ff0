/*
 * On each timer tick, cycles the dots after the saving text in the draft state label. It switches
 * to the UI thread because a TimerTask runs on the timer's own thread.
 */
package com.veltaza.feedc.screens.posting

import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import java.util.TimerTask

class SavingDraftTimerTask(private val activity: PostingActivity) : TimerTask() {

    override fun run() {
        activity.runOnUiThread {
            // The trimmed text steps "." → ".. " → "..." → ".  " after the saving text, and the
            // spaces keep every step the same length. A label showing the saved text is left
            // unchanged.
            when {
                activity.findViewById<TextView>(R.id.draft_state_button)?.text?.trim() == K.string.saving() + "." -> {
                    activity.findViewById<TextView>(R.id.draft_state_button)?.text = K.string.saving() + ".. "
                }
                activity.findViewById<TextView>(R.id.draft_state_button)?.text?.trim() == K.string.saving() + ".." -> {
                    activity.findViewById<TextView>(R.id.draft_state_button)?.text = K.string.saving() + "..."
                }
                activity.findViewById<TextView>(R.id.draft_state_button)?.text?.trim() != K.string.saved() -> {
                    activity.findViewById<TextView>(R.id.draft_state_button)?.text = K.string.saving() + ".  "
                }
            }
        }
    }
}
