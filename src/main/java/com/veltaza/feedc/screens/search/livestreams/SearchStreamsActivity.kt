/*
 * Hosts the live-stream search screen as a single SearchStreamsFragment root inside a
 * FragNavController. onCreate calls super first, keeps the screen on, and sets up navigation in
 * content_frame before initialize creates the root or restores it from savedInstanceState.
 * onDestroy turns keep-screen-on off again before the base teardown runs.
 */
package com.veltaza.feedc.screens.search.livestreams

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.alwaysScreenOff
import com.veltaza.feedc.extensions.alwaysScreenOn
import com.ncapdevi.fragnav.FragNavController

class SearchStreamsActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun getNumberOfRootFragments() = 1

    override fun getRootFragment(index: Int): Fragment = SearchStreamsFragment()

    override fun getLayoutResource() = R.layout.activity_fragment_container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alwaysScreenOn()
        initFragmentNavigation(R.id.content_frame, this, this)
        navigationController?.initialize(0, savedInstanceState)
    }

    override fun onDestroy() {
        alwaysScreenOff()
        super.onDestroy()
    }
    override fun initTextFieldsRemote() {

    }
}
