/*
 * Hosts the sign-up flow in one fragment container through FragNav with a single root fragment,
 * chosen by the IS_FB_REGISTERED extra. The activity creates its SignUpPresenter and forwards the
 * presenter's view callbacks to whichever fragment is currently on top. Those calls only take
 * effect when that fragment has the expected type. Later steps, SMS confirmation and location
 * linking, are pushed on top of the root. While the user is online, back asks for confirmation
 * before logging out.
 */
package com.veltaza.feedc.screens.signup

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.enums.FieldErrorType
import com.veltaza.feedc.screens.settings.phone_number.SmsConfirmationFragment
import com.veltaza.feedc.screens.signup.location.LinkLocationFragment
import com.veltaza.feedc.utils.SystemUtils
import com.ncapdevi.fragnav.FragNavController

class SignUpActivity : BaseActivity<SignUpPresenter>(), SignUpView, FragNavController.RootFragmentListener {

    companion object {
        const val IS_FB_REGISTERED = "is_fb_registered"
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_fragment_container
    }

    override fun getNumberOfRootFragments(): Int {
        return 1
    }

    override fun getRootFragment(index: Int): Fragment {
        return when {
            // Users flagged by the extra skip the account form and start at location linking.
            // Everyone else starts with NewAccountFragment.
            intent.getBooleanExtra(IS_FB_REGISTERED, false) -> LinkLocationFragment.newInstance()
            else -> NewAccountFragment.newInstance()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is set before navigation is initialized. initialize(0, null) then builds
        // the root through getRootFragment(0).
        setPresenter(SignUpPresenter(this, this))
        initFragmentNavigation(R.id.frame_container, this, null)
        navigationController?.initialize(0, null)
    }

    /**
     * This is a no-op once another fragment, such as the SMS screen, is on top, because the safe
     * cast yields null.
     */
    override fun showValidationError(message: String?, type: FieldErrorType) {
        (navigationController?.currentFrag as? NewAccountFragment)?.showValidationError(message, type)
    }

    override fun showValidationSuccess(type: FieldErrorType) {
        (navigationController?.currentFrag as? NewAccountFragment)?.showValidationSuccess(type)
    }

    /**
     * The activity-level loader and the current fragment's own loader are toggled together.
     * hideLoader mirrors this.
     */
    override fun showLoader() {
        super.showLoader()
        showButtonLoader()
    }

    override fun hideLoader() {
        super.hideLoader()
        hideButtonLoader()
    }

    override fun showButtonLoader() {
        (navigationController?.currentFrag as BaseFragment<*, *>?)?.showLoader()
    }

    override fun hideButtonLoader() {
        (navigationController?.currentFrag as BaseFragment<*, *>?)?.hideLoader()
    }

    override fun navigateToSmsCodeConfirmation(
        firstName: String?,
        lastName: String?,
        password: String?,
        phone: String?,
        verifyRequestId: String?
    ) {
        // With a null request id no screen is pushed, so the user stays on the form.
        verifyRequestId?.let {
            pushFragment(SmsConfirmationFragment.newInstance(SmsConfirmationFragment.SmsConfirmationType.SIGN_UP, phone, it, firstName, lastName, password))
        }
    }

    override fun onBackPressed() {
        // While online, back never pops. Choosing yes in the dialog calls SystemUtils.logout, and
        // choosing no leaves the user where they are.
        if (SharedPreferenceManager.isOnline()) {
            DialogsManager.showAlert(this, null, K.string.cancelRegistrationProcessMessage(),
                    K.string.yes(),
                    K.string.no(), onPositiveButtonClicked = { SystemUtils.logout() })
        } else {
            super.onBackPressed()
        }
    }

    override fun navigateToLinkLocation() {
        pushFragment(LinkLocationFragment.newInstance(), R.anim.slide_to_left_in)
    }

    override fun initTextFieldsRemote() {
    }
}
