/*
 * make inflates the uploading layout, sets the text and the starting progress, and fixes the
 * duration to LENGTH_INDEFINITE, so the bar never closes by a timeout. The content view is kept as
 * a field so updateProgress can find the bar and the label again on each later call.
 */
package com.veltaza.feedc.utils.view.snackbars

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseSnackBar
import com.google.android.material.snackbar.BaseTransientBottomBar

/**
 * Snack bar that stays up while a post uploads: the text, a bar and the percentage. The owner
 * feeds it progress (0 to 100) and dismisses it.
 */
class UploadingSnackBar private constructor(parent: ViewGroup, private val content: ViewGroup) :
    BaseSnackBar(parent, content, FadeContentViewCallback(content)) {

    fun updateProgress(progress: Int) {
        // Values out of range are clamped: 130 shows a full bar and "100%", and -5 shows "0%".
        val percent = progress.coerceIn(0, 100)
        content.findViewById<ProgressBar>(R.id.snackbar_progress)?.progress = percent
        content.findViewById<TextView>(R.id.snackbar_percent)?.text = "$percent%"
    }

    companion object {
        fun make(parent: ViewGroup, text: CharSequence, progress: Int = 0): UploadingSnackBar {
            val content = LayoutInflater.from(parent.context).inflate(R.layout.view_snackbar_uploading, parent, false) as ViewGroup
            val snackBar = UploadingSnackBar(parent, content)
            content.findViewById<TextView>(R.id.snackbar_title)?.text = text
            snackBar.updateProgress(progress)
            snackBar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE)
            return snackBar
        }
    }
}
