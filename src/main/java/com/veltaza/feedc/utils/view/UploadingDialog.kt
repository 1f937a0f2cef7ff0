package com.veltaza.feedc.utils.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.veltaza.feedc.R

/**
 * Modal progress dialog for long local work (capturing, trimming): a title, a bar and the
 * percentage done. It cannot be cancelled by the user; the owner dismisses it.
 */
class UploadingDialog(context: Context) : AppCompatDialog(context) {

    init {
        setContentView(R.layout.dialog_uploading)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        updateProgress(0, 100)
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.uploading_title)?.text = title
    }

    /**
     * For example 30 of 120 shows a quarter-full bar and "25%". A max of 0 shows 0%.
     */
    fun updateProgress(value: Long, max: Long) {
        val percent = if (max > 0) (value * 100 / max).toInt().coerceIn(0, 100) else 0
        findViewById<ProgressBar>(R.id.uploading_progress)?.progress = percent
        findViewById<TextView>(R.id.uploading_percent)?.text = "$percent%"
    }
}
