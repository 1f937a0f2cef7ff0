/*
 * Confirmation screen for deleting an account: it reads the deletion reason from its arguments,
 * fills its labels through K.string, and passes the entered password to DeleteAccountPresenter
 * when next is tapped. The presenter reports loading and errors back through the DeleteAccountView
 * methods, and this fragment overrides the loader methods so the next button shows the loader as
 * well.
 */
package com.veltaza.feedc.screens.settings.delete_account

import android.os.Bundle
import android.view.View

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.network.ConfigManager

import kotlinx.android.synthetic.main.screen_delete_account_confirm.*

class DeleteAccountFragment : BaseFragment<BaseActivity<*>, DeleteAccountPresenter>(), DeleteAccountView {

    companion object {
        const val REASON_EXTRA = "reason"

        /**
         * The reason is required: onViewCreated leaves the screen when it is missing from the
         * arguments.
         */
        fun newInstance(reason: String): DeleteAccountFragment {
            return DeleteAccountFragment().apply {
                arguments = Bundle().apply {
                    putString(REASON_EXTRA, reason)
                }
            }
        }
    }

    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.deleteAccount()
        delete_account_confirm_title?.text = K.string.dataAndContentWillLost()
        current_password?.hint = K.string.enterYourPassword()
        next?.text = K.string.deleteAccount()
        cancel?.text = K.string.cancel()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // The presenter is assigned before super.onViewCreated runs. With no context it stays
        // null, and every later presenter call is skipped.
        presenter = context?.let { DeleteAccountPresenter(it, this) }
        super.onViewCreated(view, bundle)

        presenter?.reason = arguments?.getString(REASON_EXTRA)
        // Returning here leaves the click listeners unset when no reason was passed.
        if (presenter?.reason == null) {
            parentActivity?.onBackPressed()
            return
        }

        next?.isClickEnabled = true
        // Facebook-connected accounts are deleted without a password
        if (ConfigManager.userModel?.isConnectedToFacebook == 1) {
            current_password?.gone()
        }

        back?.setOnClickListener {
            parentActivity?.onBackPressed()
        }

        cancel?.setOnClickListener {
            parentActivity?.onBackPressed()
        }

        // The text is read even when the field is hidden. The presenter decides whether an empty
        // password is acceptable.
        next?.setOnClickListener {
            presenter?.deleteAccount(current_password?.text?.toString())
        }
    }

    override fun showLoader() {
        next?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        next?.hideLoader()
        super.hideLoader()
    }

    override fun getLayoutResource() = R.layout.screen_delete_account_confirm

}
