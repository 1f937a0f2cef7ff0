/*
 * Hosts one search fragment through FragNavController and passes it the search type from the
 * launching intent; the fragment later finishes this activity with a result that carries the
 * chosen attachment under LOCATION_ATTACHMENT_EXTRA.
 */
package com.veltaza.feedc.screens.search.locations

import android.os.Bundle
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.ncapdevi.fragnav.FragNavController

class SearchLocationActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initFragmentNavigation(R.id.fragment_container, this, null)
        // Runs only if the controller set up by the call above exists, and then opens its first
        // tab.
        navigationController?.initialize(FragNavController.TAB1, null)
    }

    /**
     * The index is ignored because there is only one root, and a missing extra gives a null search
     * type.
     */
    override fun getRootFragment(index: Int) =
            SearchLocationFragment.newInstance(intent?.getStringExtra(SearchLocationFragment.SEARCH_TYPE))

    override fun getLayoutResource() = R.layout.activity_fragment_container

    override fun getNumberOfRootFragments() = 1

    override fun initTextFieldsRemote() {
    }

    companion object {
        const val REQUEST_CODE = 4902
        const val LOCATION_ATTACHMENT_EXTRA = "location_attachment"
    }
}
