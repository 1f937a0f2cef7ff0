/*
 * Hosts the settings screens in one fragment navigation stack whose root is SettingsFragment. When
 * launched with IS_DAYNIGHT_MODE_RESTART set to true, it pushes AppSettingsFragment on top of the
 * root at once. Back presses pop the stack and finish the activity at the root. They ask for
 * confirmation before leaving a ProfileFragment with unsaved changes.
 */
package com.veltaza.feedc.screens.settings

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.screens.settings.app_settings.AppSettingsFragment
import com.veltaza.feedc.screens.settings.profile.ProfileFragment
import com.ncapdevi.fragnav.FragNavController

class SettingsActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun getRootFragment(index: Int): Fragment = SettingsFragment.newInstance()

    /**
     * A single root stack, so getRootFragment ignores its index.
     */
    override fun getNumberOfRootFragments() = 1

    override fun getLayoutResource() = R.layout.activity_fragment_container

    override fun initTextFieldsRemote() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is passed as the root listener, and this call must come before initialize
        // below.
        initFragmentNavigation(R.id.activity_container, this, null)
        getNavigationController()?.initialize(FragNavController.TAB1)

        // if is day night mode restarted change needs to navigate to app_settings
        intent?.getBooleanExtra(IS_DAYNIGHT_MODE_RESTART, false)?.let { if (it) pushFragment(AppSettingsFragment(), 0) }
    }

    override fun onBackPressed() {
        hideSoftKeyboard()
        hideLoader()

        getNavigationController()?.let {
            // A stack of one, or an empty or missing stack counted as 0, means only the root is
            // left, so the activity closes.
            if ((it.currentStack?.size ?: 0) <= 1) {
                // only the root fragment is left
                finish()
            } else {

                val currentFrag = getNavigationController()?.currentFrag
                // When the current fragment is null, the safe cast below yields null and the code
                // falls through to popFragment.
                if (currentFrag == null || currentFrag is ProfileFragment) {
                    // if user closes profile without saving, alert user
                    if ((currentFrag as? ProfileFragment)?.isChangedProfile() == true) {
                        // The fragment is popped only when the user confirms; answering no keeps
                        // it open.
                        DialogsManager.showAlert(this, null, K.string.quitWithoutSavingAlert(), K.string.yes(), K.string.no(), onPositiveButtonClicked = {
                            popFragment()
                        })

                        // Returning here prevents the popFragment below from closing the profile
                        // before the user answers.
                        return
                    }
                }

                popFragment()
            }
        } ?: kotlin.run { finish() }
    }

    companion object {
        /**
         * Intent extra key read in onCreate; passing true opens app settings directly over the
         * root.
         */
        const val IS_DAYNIGHT_MODE_RESTART = "is_day_night_mode_restarted"
    }
}
