/*
 * Shows the account settings screen, with the current phone and email and entries to change them,
 * change the password or delete the account. onViewCreated creates the presenter, requests the
 * profile and wires the click handlers; the presenter answers through setAccountData. The EventBus
 * registration lasts from onAttach to onDetach, so a ChangeUserProfileEvent posted while the
 * fragment is attached refreshes the phone and email subtitles. Deleting an account goes through a
 * reason screen, and onActivityResult turns a RESULT_OK answer for ReportingActivity.REQUEST_CODE
 * into a pushed DeleteAccountFragment.
 */
package com.veltaza.feedc.screens.settings.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.ReportScreenType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.reporting.ReportingActivity
import com.veltaza.feedc.screens.settings.delete_account.DeleteAccountFragment
import com.veltaza.feedc.screens.settings.email.ChangeEmailFragment
import com.veltaza.feedc.screens.settings.password.ChangePasswordFragment
import com.veltaza.feedc.screens.settings.phone_number.PhoneNumberFragment
import com.veltaza.feedc.utils.view.BackButton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountSettingsFragment : BaseFragment<BaseActivity<*>, AccountSettingsPresenter>(), AccountSettingsView {

    override fun getLayoutResource() = R.layout.fragment_account_settings

    /**
     * Labels come from K.string at runtime rather than the layout; each lookup is null-safe, so a
     * missing id is simply skipped.
     */
    override fun initTextFieldsRemote() {
        view?.findViewById<TextView>(R.id.toolbar_title)?.let { it.text = K.string.accountSettings() }
        view?.findViewById<TextView>(R.id.change_phone_title)?.let { it.text = K.string.changeMobileNumber() }
        view?.findViewById<TextView>(R.id.change_email_title)?.let { it.text = K.string.changeEmail() }
        view?.findViewById<TextView>(R.id.change_password_title)?.let { it.text = K.string.changePassword() }
        view?.findViewById<Button>(R.id.delete_account)?.let { it.text = K.string.deleteAccount() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration here pairs with unregister in onDetach; EventBus rejects registering the
        // same subscriber twice.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter stays null when there is no context, and then the getProfile call below
        // does nothing.
        presenter = context?.let { AccountSettingsPresenter(it, this) }

        super.onViewCreated(view, savedInstanceState)

        view?.findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }

        presenter?.getProfile()


        // Only the value 1 hides the password row; null or any other number, such as 0, leaves it
        // visible.
        val isConnectedToFacebook = ConfigManager.getUserModel()?.isConnectedToFacebook
        if (isConnectedToFacebook != null && isConnectedToFacebook == 1) {
            view?.findViewById<LinearLayout>(R.id.change_password)?.gone()
        }

        // Phone and email are read from ConfigManager at click time, not from the subtitle text,
        // so the stored value is what gets passed.
        view?.findViewById<LinearLayout>(R.id.change_phone)?.setOnClickListener {
            parentActivity?.pushFragment(PhoneNumberFragment.newInstance(ConfigManager.getUserModel()?.phone), R.anim.slide_to_left_in)
        }

        view?.findViewById<LinearLayout>(R.id.change_email)?.setOnClickListener {
            parentActivity?.pushFragment(ChangeEmailFragment.newInstance(ConfigManager.getUserModel()?.email), R.anim.slide_to_left_in)
        }

        // The listener is attached even when the row is gone, but a gone view receives no clicks.
        view?.findViewById<LinearLayout>(R.id.change_password)?.setOnClickListener {
            parentActivity?.pushFragment(ChangePasswordFragment(), R.anim.slide_to_left_in)
        }

        view?.findViewById<Button>(R.id.delete_account)?.setOnClickListener {
            parentActivity?.let { NavigationManager.getInstance(it).navigateToReportReason(ReportScreenType.DELETE_ACCOUNT) }
        }
    }

    /**
     * A null model sets both subtitles to null, which clears them.
     */
    override fun setAccountData(userModel: UserModel?) {
        view?.findViewById<TextView>(R.id.change_phone_subtitle)?.let { it.text = userModel?.phone }
        view?.findViewById<TextView>(R.id.change_email_subtitle)?.let { it.text = userModel?.email }
    }

    /**
     * Toggles this fragment's own ProgressBar, then defers to the base behaviour.
     */
    override fun showLoader() {
        view?.findViewById<ProgressBar>(R.id.loader)?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        view?.findViewById<ProgressBar>(R.id.loader)?.gone()
        super.hideLoader()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            ReportingActivity.REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val reason = data?.getStringExtra("reason")
                    val text = data?.getStringExtra("text")

                    // When the reason equals the localized "other" label, the typed text is passed
                    // instead; for example, reason "Other" with text "too many ads" pushes
                    // DeleteAccountFragment with "too many ads", and a null text pushes nothing.
                    if (reason == K.string.other()) {
                        text?.let { parentActivity?.pushFragment(DeleteAccountFragment.newInstance(it), R.anim.stay) }
                    } else {
                        reason?.let { parentActivity?.pushFragment(DeleteAccountFragment.newInstance(it), R.anim.stay) }
                    }
                }
            }
        }
    }

    /**
     * MAIN thread mode runs the update on the UI thread whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserProfileChanged(event: ChangeUserProfileEvent) {
        setAccountData(event.userModel)
    }
}
