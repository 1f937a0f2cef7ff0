package com.veltaza.feedc.screens.reset_password

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.ncapdevi.fragnav.FragNavController

class ResetPasswordActivity: BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {
    override fun getLayoutResource() = R.layout.activity_fragment_container
    override val numberOfRootFragments = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragmentNavigation(R.id.fragmentsContainerId, this, null)
        navigationController?.initialize(FragNavController.TAB1, null)
    }

    override fun getRootFragment(index: Int): Fragment = ResetPasswordFragment()

    override fun initTextFieldsRemote() {
    }
}
