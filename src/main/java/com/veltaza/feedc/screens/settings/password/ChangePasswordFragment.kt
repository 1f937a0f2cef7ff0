/*
 * A settings form collects the current, new and repeated password and hands them to
 * ChangePasswordPresenter, which calls back into this fragment to show field errors, loaders or
 * success. On each Save tap, the click handler reads the three fields and clears both error
 * labels. It then asks the presenter to validate, and sends the request only if that passes.
 * Success and the back button both leave the screen through the parent activity's back handling.
 */
package com.veltaza.feedc.screens.settings.password

import android.os.Bundle
import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.screen_change_password.*

class ChangePasswordFragment : BaseFragment<BaseActivity<*>, ChangePasswordPresenter>(), ChangePasswordView {

    override fun getLayoutResource() = R.layout.screen_change_password

    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.changePassword()

        current_password?.hint = K.string.enterYourPassword()
        new_password?.hint = K.string.newPassword()
        repeat_password?.hint = K.string.repeatNewPassword()

        next?.text = K.string.save()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter exists before super.onViewCreated runs; it stays null without a context,
        // and every presenter?. call is then skipped.
        presenter = context?.let { ChangePasswordPresenter(it, this) }

        super.onViewCreated(view, savedInstanceState)

        next?.setClickEnabled(true)

        back?.setOnClickListener { parentActivity?.onBackPressed() }

        next?.setOnClickListener {
            val currentPassword = current_password?.text?.toString()
            val newPassword = new_password?.text?.toString()
            val repeatPassword = repeat_password?.text?.toString()

            // Clearing both labels first means only the outcome of this attempt stays visible.
            hideCurrentPasswordError()
            hideNewPasswordError()

            // Comparing with true makes a null presenter count as invalid, so nothing is sent.
            if (presenter?.isValidFields(currentPassword, newPassword, repeatPassword) == true) {
                presenter?.changePassword(currentPassword, newPassword)
            }
        }
    }

    // Called by the presenter for an empty current password or a server error tied to that field;
    // vibrates briefly before showing the text.
    override fun showCurrentPasswordError(error: String?) {
        SystemUtils.vibrate(100L)
        current_password_error?.visible()
        current_password_error?.text = error
    }

    override fun showNewPasswordError(error: String?) {
        SystemUtils.vibrate(100L)
        new_password_error?.visible()
        new_password_error?.text = error
    }

    override fun hideNewPasswordError() {
        new_password_error?.invisible()
    }

    override fun hideCurrentPasswordError() {
        current_password_error?.invisible()
    }

    // Called by the presenter once the request succeeds; it leaves the screen the same way the
    // back button does.
    override fun returnSuccess() {
        parentActivity?.onBackPressed()
    }

    // Shows a loader on the Save button as well as the base class's loader; hideLoader undoes
    // both.
    override fun showLoader() {
        next?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        next?.hideLoader()
        super.hideLoader()
    }

}
