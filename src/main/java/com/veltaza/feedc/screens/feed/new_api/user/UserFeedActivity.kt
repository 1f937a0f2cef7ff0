/*
 * Hosts a single-root fragment stack that shows one user's feed, built from the launching intent's
 * "user_id" and "username" extras. onCreate sets up navigation before initializing the controller,
 * which then asks getRootFragment for root 0. Back presses close the activity when one or no
 * fragment is stacked. Otherwise they pop, asking first if a stacked ProfileFragment has unsaved
 * changes.
 */
package com.veltaza.feedc.screens.feed.new_api.user

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.screens.settings.profile.ProfileFragment
import com.ncapdevi.fragnav.FragNavController

class UserFeedActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun getLayoutResource(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initTextFieldsRemote() {}

    override fun getNumberOfRootFragments(): Int {
        return 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragmentNavigation(R.id.container, this, null)
        navigationController?.initialize(0, savedInstanceState)
    }

    override fun getRootFragment(index: Int): Fragment {
        // A missing "user_id" extra yields 0 and a missing "username" yields null; both are passed
        // on unchanged.
        val userId = intent.getLongExtra("user_id", 0)
        val userName = intent.getStringExtra("username")
        return UserFeedFragment.newInstance(userId, userName)
    }

    override fun onBackPressed() {
        hideSoftKeyboard()
        hideLoader()
        if (navigationController != null) {
            // The elvis binds before the comparison, so a null stack counts as size 0; with only
            // the root feed left, going back closes the activity.
            if (navigationController?.currentStack?.size ?: 0 <= 1) {
                finish()
            } else {
                when (val currentFrag = navigationController?.currentFrag) {
                    is ProfileFragment -> {
                        if (currentFrag.isChangedProfile()) {
                            // Only the positive button pops, with a fade-out; declining leaves the
                            // edited profile on screen.
                            DialogsManager.showAlert(this, null, K.string.quitWithoutSavingAlert(), K.string.yes(), K.string.no(),
                                { popFragment(R.anim.fade_out) })
                        } else {
                            popFragment(R.anim.fade_out)
                        }
                    }
                    else -> popFragment()
                }
            }
        } else {
            finish()
        }
    }
}
