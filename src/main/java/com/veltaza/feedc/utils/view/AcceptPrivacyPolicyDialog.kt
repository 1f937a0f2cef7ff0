/*
 * Shows a modal dialog saying the privacy policy changed, with buttons that open the terms and
 * policy pages in the in-app browser through the parent activity, and a button to accept.
 * Accepting sends an update through SettingsRepository on an IO thread and handles the result on
 * the main thread. On success the cached user's privacyPolicyChanged flag is set to 0, the user is
 * written back through ConfigManager, and the dialog closes. The observer field holds the current
 * request, so each new tap first disposes the previous one.
 */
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
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.SettingsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AcceptPrivacyPolicyDialog(
    context: Context,
    private var parentActivity: BaseActivity<*>?
) : AppCompatDialog(context) {

    /**
     * The latest acceptance subscription; it is replaced on every accept tap after the old one is
     * disposed.
     */
    private var observer: BaseRequestObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_accept_privacy_policy)
        // Full width with wrapped height; the transparent window background leaves only the
        // layout's own drawing visible.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogTitle = findViewById<TextView>(R.id.dialog_title)
        dialogTitle?.text = K.string.privacyPolicyChangedTitle()

        val dialogSubtitle = findViewById<TextView>(R.id.dialog_subtitle)
        dialogSubtitle?.text = K.string.privacyPolicyChangedSubtitle()

        val termsButton = findViewById<Button>(R.id.terms)
        termsButton?.text = K.string.termsOfService()

        val policyButton = findViewById<Button>(R.id.policy)
        policyButton?.text = K.string.privacyPolicy()

        val acceptButton = findViewById<Button>(R.id.accept)
        acceptButton?.text = K.string.accept()

        // Back presses and outside touches cannot close the dialog, so in this code only a
        // successful accept dismisses it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<Button>(R.id.terms)?.setOnClickListener {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToBrowser("https://app.example/terms", K.string.termsOfService())
            }
        }
        findViewById<Button>(R.id.policy)?.setOnClickListener {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToBrowser("https://app.example/privacy", K.string.privacyPolicy())
            }
        }
        findViewById<Button>(R.id.accept)?.setOnClickListener {
            // Report the acceptance, then clear the flag on the cached user and close the dialog
            observer?.dispose()
            observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    // If userModel is null, apply yields null and that null is still passed to
                    // updateUserInfo.
                    ConfigManager.userModel?.apply {
                        privacyPolicyChanged = 0
                    }.also { ConfigManager.updateUserInfo(it) }
                    dismiss()
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                }
            }
            // subscribeOn runs the request on IO whatever its position in the chain, and observeOn
            // delivers the callbacks on the main thread, where dismiss must run; if the repository
            // returns null, nothing is subscribed and the tap has no effect.
            SettingsRepository.updatePrivacyPolicyChanged(false)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer!!)
        }
    }
}
