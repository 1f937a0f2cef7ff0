/*
 * Shows a non-cancelable bottom sheet from the screen_enable_notifications layout that asks the
 * user to turn notifications on. initTextFieldsRemote fills its four labels, and onViewCreated
 * wires the two buttons: the action button opens the app settings screen through NavigationManager
 * and then closes the sheet, while the skip link only closes it.
 */
package com.veltaza.feedc.screens.permissions

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.underlineText

class EnableNotificationsPopup : BaseBottomSheetFragment<BaseActivity<*>, BasePresenter<*>>() {

    companion object {

        /**
         * Build the popup through this factory rather than the constructor, so the arguments
         * bundle is attached before the fragment is shown.
         */
        fun newInstance(): EnableNotificationsPopup {
            return EnableNotificationsPopup().apply {
                // Only the second bundle flag is set explicitly; the others keep their defaults
                arguments = createBundle(isCancelable = false)
            }
        }
    }

    override fun getLayoutResource(): Int = R.layout.screen_enable_notifications

    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView>(R.id.enable_notifications_action)?.text = K.string.enableNotifications()
        requireView().findViewById<TextView>(R.id.enable_notifications_title)?.text = K.string.enableNotificationsTitle()
        requireView().findViewById<TextView>(R.id.enable_notifications_subtitle)?.text = K.string.enableNotificationsSubtitle()
        // Only the skip label is underlined; the other three labels keep plain text.
        requireView().findViewById<TextView>(R.id.enable_notifications_skip)?.text = K.string.skip().underlineText()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.enable_notifications_action)?.setOnClickListener {
            // With no parent activity the tap is ignored and the sheet stays open, since
            // NavigationManager needs an activity instance.
            if (parentActivity != null) {
                NavigationManager.getInstance(parentActivity!!).navigateToAppSettings()
                dismiss()
            }
        }

        requireView().findViewById<TextView>(R.id.enable_notifications_skip)?.setOnClickListener {
            dismiss()
        }
    }
}
