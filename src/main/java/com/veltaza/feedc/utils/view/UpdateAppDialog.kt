package com.veltaza.feedc.utils.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone

/**
 * Tells the user a newer version of the app is out and offers the store page. When the config
 * says the update is mandatory (must_update) there is no way to dismiss it; otherwise "skip"
 * closes it.
 */
class UpdateAppDialog(
    context: Context,
    private var parentActivity: BaseActivity<*>?
) : AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update_app)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val isMandatory = SharedPreferenceManager.isMustUpdateApp
        setCancelable(!isMandatory)
        setCanceledOnTouchOutside(!isMandatory)

        findViewById<TextView>(R.id.dialog_title)?.text = K.string.updateAppTitle()
        findViewById<TextView>(R.id.dialog_subtitle)?.text = K.string.updateAppSubtitle()
        findViewById<Button>(R.id.update)?.text = K.string.updateApp()
        findViewById<Button>(R.id.update)?.setOnClickListener {
            parentActivity?.let { NavigationManager.getInstance(it).navigateToGooglePlay() }
            // A mandatory update keeps the dialog up, so coming back from the store still asks.
            if (!isMandatory) dismiss()
        }
        findViewById<Button>(R.id.skip)?.text = K.string.skip()
        findViewById<Button>(R.id.skip)?.setOnClickListener { dismiss() }
        if (isMandatory) findViewById<Button>(R.id.skip)?.gone()
    }
}
